/*
 * Holds RPC state together as one data class: an address that may still be pending, a secret, a
 * proxy handler factory, a service proxy and active server connections.
 */
package fleet.ship

import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.server.ActiveConnections
import fleet.workspace.RealAddress
import kotlinx.coroutines.Deferred

data class LocalRpcEngine(
  val realAddress: Deferred<RealAddress>,
  val secret: String,
  val invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>,
  val serviceProxy: ServiceProxy,
  val activeConnections: ActiveConnections,
)
