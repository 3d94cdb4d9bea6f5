// Stand-in (plain) for the RPC client: a client of one dispatcher; durable calls run once.
package fleet.rpc.client

import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.server.ServerRequestDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

class RpcClient(val dispatcher: ServerRequestDispatcher)

/** Sees each call a client makes; the stand-in adds nothing to them. */
object RpcInterceptor

fun RpcClient.asHandlerFactory(): InvocationHandlerFactory<ProxyClosure> = InvocationHandlerFactory(this)

suspend fun <T> durable(body: suspend CoroutineScope.() -> T): T = coroutineScope(body)
