package fleet.ship

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * Serves the topology API over the topology of the connection's active connections while body runs.
 */
internal suspend fun withTopologyApi(localConnection: LocalConnection, body: suspend CoroutineScope.() -> Unit) {
  coroutineScope {
    TopologyServiceLambda(localConnection, body)(this, localConnection.activeConnections.topology)
  }
}
