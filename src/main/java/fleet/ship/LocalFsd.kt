/*
 * Groups a local RPC engine, a route UID, a host id and a deferred SharedFsdInstance that callers
 * await.
 */
package fleet.ship

import fleet.api.HostId
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.workspace.SharedFsdInstance
import kotlinx.coroutines.Deferred

data class LocalFsd(
  val localRpcEngine: LocalRpcEngine,
  val localFsdRoute: UID,
  val localFsdHostId: HostId,
  val sharedFsdInstanceDeferred: Deferred<SharedFsdInstance>,
) {
  companion object {
    /**
     * Class-tagged logger shared by all instances.
     */
    internal val logger: KLogger = KLoggers.logger(LocalFsd::class)
  }
}
