package fleet.ship

import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.api.topology.TopologyUpdate
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits an added update for each provider whose id is new and a removed update for each id gone,
 * keeping currentProviders in step with the providers seen last.
 */
internal fun providerUpdatesCollector(
  currentProviders: MutableSet<ProviderId>,
  collector: FlowCollector<TopologyUpdate>,
): FlowCollector<Map<ProviderId, Provider>> = FlowCollector { providers ->
  for ((id, provider) in providers) {
    if (currentProviders.add(id)) collector.emit(TopologyUpdate.ProviderAdded(provider))
  }
  for (id in currentProviders - providers.keys) {
    currentProviders.remove(id)
    collector.emit(TopologyUpdate.ProviderRemoved(id))
  }
}
