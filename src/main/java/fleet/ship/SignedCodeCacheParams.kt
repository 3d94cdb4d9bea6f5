/*
 * Delegates to codeCacheParams to build code-cache parameters from the machine id and version.
 */
package fleet.ship

import fleet.codecache.codeCacheParams
import kotlinx.coroutines.Deferred

suspend fun signedCodeCacheParams(machineId: Deferred<String>, versionString: String): Map<String, String> = codeCacheParams(machineId, versionString)
