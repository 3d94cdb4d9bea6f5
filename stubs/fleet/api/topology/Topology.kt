// Stand-in (plain) for the platform's topology API: which providers serve which APIs.
package fleet.api.topology

import kotlinx.coroutines.flow.Flow

data class ProviderId(val id: String)

data class Provider(val id: ProviderId, val apiName: String)

sealed class TopologyUpdate {
  data class ProviderAdded(val provider: Provider) : TopologyUpdate()
  data class ProviderRemoved(val providerId: ProviderId) : TopologyUpdate()
}

const val TOPOLOGY_SERVICE_ID = "topology"

interface TopologyApi {
  suspend fun subscribe(): Flow<TopologyUpdate>
}
