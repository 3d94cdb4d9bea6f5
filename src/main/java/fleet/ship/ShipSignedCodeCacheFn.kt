package fleet.ship

import kotlinx.coroutines.Deferred

/**
 * Every invocation calls signedCodeCacheParams again; this class stores no result.
 */
class ShipSignedCodeCacheFn(private val machineId: Deferred<String>, private val buildVersion: String) : suspend () -> Map<String, String> {
  override suspend fun invoke(): Map<String, String> = signedCodeCacheParams(machineId, buildVersion)
}
