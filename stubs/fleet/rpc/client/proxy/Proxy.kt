// Stand-in (plain) for the RPC client's proxies: a proxy is the service found on its route.
package fleet.rpc.client.proxy

import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.client.RpcClient
import fleet.util.UID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull

/** What a proxy's calls go through. */
interface ProxyClosure

class InvocationHandlerFactory<T>(val client: RpcClient)

class ServiceProxy(private val factory: InvocationHandlerFactory<ProxyClosure>) {
  /** Waits until the route serves the API and gives its service. */
  @Suppress("UNCHECKED_CAST")
  suspend fun <T : Any> proxy(descriptor: RemoteApiDescriptor<T>, route: UID): T =
    factory.client.dispatcher.services.mapNotNull { it[route]?.find(descriptor)?.service as T? }.first()
}

fun <T> InvocationHandlerFactory<T>.tracing(): InvocationHandlerFactory<T> = this

fun InvocationHandlerFactory<ProxyClosure>.serviceProxy(): ServiceProxy = ServiceProxy(this)

fun ServiceProxy.caching(): ServiceProxy = this
