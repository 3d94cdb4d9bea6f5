package fleet.ship

import fleet.api.HostId
import fleet.util.UID
import fleet.workspace.SharedFsdInstance
import fleet.workspace.withFsdInstanceServing
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

/**
 * Runs body beside the local RPC engine and the shared FSD, which serves the engine once the fsd path is
 * known. body gets the LocalFsd at once. When body ends, the FSD's own body returns rather than being
 * cancelled, so queued commands still reach the daemon before its stdin closes.
 */
suspend fun withLocalFsd(
  fsdPathDeferred: Deferred<Path>,
  logsPath: Path,
  cachesPath: Path,
  configPath: Path,
  ignores: List<Path>,
  hostId: HostId,
  body: suspend CoroutineScope.(LocalFsd) -> Unit,
) {
  withLocalRpcEngine(0) { localRpcEngine ->
    val route = UID.random()
    withLocalTopology(route, localRpcEngine.serviceProxy, localRpcEngine.invocationHandlerFactory, localRpcEngine.activeConnections) {
      val sharedFsdInstanceDeferred = CompletableDeferred<SharedFsdInstance>()
      val bodyDone = CompletableDeferred<Unit>()
      launch {
        withSharedFsdInstance(logsPath, fsdPathDeferred.await(), cachesPath, configPath, ignores, emptyMap()) { instance ->
          withFsdInstanceServing(instance, localRpcEngine.realAddress.await(), localRpcEngine.secret, hostId, route) {
            sharedFsdInstanceDeferred.complete(instance)
            bodyDone.await()
          }
        }
      }
      try {
        body(LocalFsd(localRpcEngine, route, hostId, sharedFsdInstanceDeferred))
      } finally {
        bodyDone.complete(Unit)
      }
    }
  }
}
