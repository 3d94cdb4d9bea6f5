/*
 * Builds an in-process RPC setup: a request dispatcher over a fresh connection registry, a direct
 * client bound to it, and a layered service proxy. All three are handed to body.
 */
package fleet.ship

import fleet.kernel.shouldFailFast
import fleet.rpc.client.RpcInterceptor
import fleet.rpc.client.asHandlerFactory
import fleet.rpc.client.proxy.caching
import fleet.rpc.client.proxy.serviceProxy
import fleet.rpc.client.proxy.tracing
import fleet.rpc.server.ActiveConnections
import fleet.rpc.server.ServerRequestDispatcher
import fleet.rpc.server.withDirectRpcClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext

/**
 * Gives body a connection whose parts are made as withLocalRpcEngine makes them, without an HTTP server.
 */
internal suspend fun withServerRequestDispatcher(body: suspend CoroutineScope.(LocalConnection) -> Unit) {
  val connections = ActiveConnections()
  val requestDispatcher = ServerRequestDispatcher(connections)
  // The fail-fast flag is read from the caller's coroutine context, so the client follows its
  // caller's policy.
  withDirectRpcClient(requestDispatcher, RpcInterceptor, currentCoroutineContext().shouldFailFast) { rpcClient ->
    val serviceProxy = rpcClient.asHandlerFactory().tracing().serviceProxy().caching()
    body(LocalConnection(requestDispatcher, serviceProxy, connections))
  }
}
