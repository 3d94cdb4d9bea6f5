/*
 * Wraps a deferred machine id as a suspend function that returns code cache parameters, passing
 * null as the second argument.
 */
package fleet.ship

import fleet.codecache.codeCacheParams

import kotlinx.coroutines.Deferred

class CodeCacheParamsLoader(private val machineId: Deferred<String>): suspend () -> Map<String, String> {
    override suspend fun invoke(): Map<String, String> =
        codeCacheParams(machineId, null)
}
