// Stand-in (plain) for the topology queries: the APIs a workspace server offers travel on the context.
package fleet.common.topology

import fleet.rpc.RemoteApiDescriptor
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class ApiProvider<T : Any>(val api: T)

class OfferedApis(val apis: Map<RemoteApiDescriptor<*>, Any>) : AbstractCoroutineContextElement(OfferedApis) {
  companion object Key : CoroutineContext.Key<OfferedApis>
}

/** Each provider of the API that is offered where the flow is collected. */
@Suppress("UNCHECKED_CAST")
fun <T : Any> each(descriptor: RemoteApiDescriptor<T>): Flow<ApiProvider<T>> = flow {
  currentCoroutineContext()[OfferedApis]?.apis?.get(descriptor)?.let { emit(ApiProvider(it as T)) }
}
