/*
 * Groups a server request dispatcher, a client service proxy and the active connections into one
 * value.
 */
package fleet.ship

import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.server.ActiveConnections
import fleet.rpc.server.ServerRequestDispatcher

internal data class LocalConnection(
  val requestDispatcher: ServerRequestDispatcher,
  val serviceProxy: ServiceProxy,
  val activeConnections: ActiveConnections,
)
