// Stand-in (plain) for the RPC server: routes to service locators, served until cancelled.
package fleet.rpc.server

import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.rpc.RemoteApiDescriptor
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** The connections of a server; holds the providers that each route offers. */
class ActiveConnections {
  val topology = MutableStateFlow<Map<UID, Map<ProviderId, Provider>>>(emptyMap())
}

class ServerRequestDispatcher(val activeConnections: ActiveConnections) {
  val services = MutableStateFlow<Map<UID, ServiceLocator>>(emptyMap())
}

class ServiceImplementation(val descriptor: RemoteApiDescriptor<*>, val service: Any, val supervisor: CoroutineScope)

interface ServiceLocator {
  fun find(descriptor: RemoteApiDescriptor<*>): ServiceImplementation?
}

class MapServiceLocator(private val services: Map<String, ServiceImplementation>) : ServiceLocator {
  override fun find(descriptor: RemoteApiDescriptor<*>) = services.values.firstOrNull { it.descriptor == descriptor }
}

/** Runs around each call a server executes; the stand-in calls the service directly. */
interface RpcExecutorMiddleware

operator fun RpcExecutorMiddleware.plus(other: RpcExecutorMiddleware): RpcExecutorMiddleware =
  object : RpcExecutorMiddleware { override fun toString() = "${this@plus} + $other" }

/** Makes the services of the locator reachable on the route until cancelled. */
suspend fun serveRpc(dispatcher: ServerRequestDispatcher, route: UID, locator: ServiceLocator, middleware: RpcExecutorMiddleware): Nothing {
  dispatcher.services.update { it + (route to locator) }
  try {
    awaitCancellation()
  } finally {
    dispatcher.services.update { it - route }
  }
}
