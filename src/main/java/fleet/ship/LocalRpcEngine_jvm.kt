/*
 * Starts a local HTTP RPC server and an in-process RPC client that share one request dispatcher
 * and one set of active connections, then runs the caller's block with a LocalRpcEngine bundling
 * them. withLocalTopology launches two background jobs in a supervisor scope and runs its body
 * while both are held open by use blocks.
 */
package fleet.ship

import fleet.kernel.shouldFailFast
import fleet.net.generateSecret
import fleet.reporting.shared.tracing.spannedScope
import fleet.rpc.client.RpcInterceptor
import fleet.rpc.client.asHandlerFactory
import fleet.rpc.client.durable
import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.client.proxy.caching
import fleet.rpc.client.proxy.serviceProxy
import fleet.rpc.client.proxy.tracing
import fleet.rpc.server.ActiveConnections
import fleet.rpc.server.ServerRequestDispatcher
import fleet.rpc.server.withDirectRpcClient
import fleet.util.NetUtils
import fleet.util.UID
import fleet.util.async.async
import fleet.util.async.use
import fleet.workspace.topology.collectTopology
import fleet.workspace.topology.transactConnections
import fleet.workspace.workspaceHttpServer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

public suspend fun withLocalRpcEngine(port: Int, body: suspend CoroutineScope.(localRpcEngine: LocalRpcEngine) -> Unit): Unit = spannedScope("withLocalRpcEngine") {
  // One ActiveConnections instance is passed both to the dispatcher and to the engine.
  val connections = ActiveConnections()
  val requestDispatcher = ServerRequestDispatcher(connections)
  // The same secret goes to the HTTP server and into the engine.
  val secret = generateSecret()
  workspaceHttpServer(NetUtils.localHost(), port, secret, requestDispatcher).async().use { realAddressDeferred ->
    withDirectRpcClient(requestDispatcher, RpcInterceptor, coroutineContext.shouldFailFast) { rpcClient ->
      val proxyHandlerFactory = rpcClient.asHandlerFactory().tracing()
      // Service proxies are built on the tracing handler factory, so their calls pass through that
      // wrapper too.
      val serviceProxy = proxyHandlerFactory.serviceProxy().caching()
      body(LocalRpcEngine(realAddressDeferred, secret, proxyHandlerFactory, serviceProxy, connections))
    }
  }
}

public suspend fun withLocalTopology(
  route: UID,
  serviceProxy: ServiceProxy,
  invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>,
  activeConnections: ActiveConnections,
  body: suspend CoroutineScope.() -> Unit,
) {
  // In a supervisor scope, one child's failure does not by itself cancel its siblings.
  supervisorScope {
    launch {
      durable {
        collectTopology(3, serviceProxy, invocationHandlerFactory, route)
      }
    }.use {
      launch {
        transactConnections(3, activeConnections)
      }.use {
        // The body starts only after both jobs have been launched.
        coroutineScope(body)
      }
    }
  }
}
