// Stand-in (plain) for the workspace topology jobs; they run until cancelled and exchange nothing.
package fleet.workspace.topology

import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.server.ActiveConnections
import fleet.util.UID
import fleet.util.logging.KLoggers
import kotlinx.coroutines.awaitCancellation

private val logger = KLoggers.logger(ActiveConnections::class)

suspend fun collectTopology(retries: Int, serviceProxy: ServiceProxy, invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>, route: UID): Nothing {
  logger.info { "collecting topology of route $route" }
  awaitCancellation()
}

suspend fun transactConnections(retries: Int, activeConnections: ActiveConnections): Nothing {
  logger.info { "tracking connections" }
  awaitCancellation()
}
