// Stand-in (plain) for the RPC framework's direct client: calls reach the dispatcher in the same process.
package fleet.rpc.server

import fleet.rpc.client.RpcClient
import fleet.rpc.client.RpcInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> withDirectRpcClient(
  dispatcher: ServerRequestDispatcher,
  interceptor: RpcInterceptor,
  failFast: Boolean,
  body: suspend CoroutineScope.(RpcClient) -> T,
): T = coroutineScope { body(RpcClient(dispatcher)) }
