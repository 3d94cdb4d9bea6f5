/*
 * Serves a topology RPC service over a local connection while a caller-supplied body runs.
 * Invoking the class launches a coroutine on the given scope that registers one service under
 * TOPOLOGY_SERVICE_ID on the FSD server route, with causality and user-injection middleware. Each
 * subscriber gets a flow that merges the per-host provider maps from the shared state flow and
 * hands them to providerUpdatesCollector.
 */
package fleet.ship

import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.api.topology.TOPOLOGY_SERVICE_ID
import fleet.api.topology.TopologyApi
import fleet.api.topology.TopologyUpdate
import fleet.dock.connectors.FsdServerParams
import fleet.rpc.remoteApiDescriptor
import fleet.rpc.server.MapServiceLocator
import fleet.rpc.server.ServiceImplementation
import fleet.rpc.server.plus
import fleet.rpc.server.serveRpc
import fleet.util.UID
import fleet.util.async.use
import fleet.util.async.withSupervisor
import fleet.workspace.ServiceCausalityRpcExecutorMiddleware
import fleet.workspace.user.UserInjectorRpcExecutorMiddleware

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

internal class TopologyServiceLambda(private val localConnection: LocalConnection, private val body: suspend CoroutineScope.() -> Unit) {
  suspend operator fun invoke(scope: CoroutineScope, topologyFlow: StateFlow<Map<UID, Map<ProviderId, Provider>>>) {
    scope.launch {
      // requestScope is passed as the service's supervisor, so request handling runs under it.
      withSupervisor { requestScope ->
        serveRpc(
          localConnection.requestDispatcher,
          FsdServerParams.FSD_SERVER_ROUTE,
          MapServiceLocator(
            mapOf(
              TOPOLOGY_SERVICE_ID to ServiceImplementation(
                descriptor = remoteApiDescriptor<TopologyApi>(),
                service = object : TopologyApi {
                  override suspend fun subscribe(): Flow<TopologyUpdate> = flow {
                    // Created inside the flow builder, so each collection tracks its own provider
                    // set, starting empty.
                    val currentProviders = mutableSetOf<ProviderId>()
                    // Merges the providers of all hosts into a single map
                    topologyFlow.map {
                      // On a duplicate ProviderId, the later host's entry wins; {p1→x} then {p1→y,
                      // p2→z} yields {p1→y, p2→z}, and no hosts yields an empty map.
                      it.values.fold(emptyMap<ProviderId, Provider>()) { acc, next -> acc + next }
                    }.collect(
                      providerUpdatesCollector(currentProviders, this)
                    )
                  }
                },
                supervisor = requestScope,
              )
            )
          ),
          ServiceCausalityRpcExecutorMiddleware + UserInjectorRpcExecutorMiddleware
        )
      }
    }.use { body() }
  }
}
