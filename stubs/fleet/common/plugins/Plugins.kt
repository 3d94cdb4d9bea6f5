// Stand-in (plain) for the platform's plugin configuration: which plugins a workspace wants.
package fleet.common.plugins

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.Serializable

@Serializable
data class ResolvedPluginsConfig(val plugins: List<String>)

sealed class PluginConfigResolutionMode {
  data class Resolved(val config: ResolvedPluginsConfig) : PluginConfigResolutionMode()
  data class ConfigsFlow(val configs: Flow<ResolvedPluginsConfig>) : PluginConfigResolutionMode()
}

/** The plugins that the settings ask for; the stand-in's settings ask for none. */
fun pluginsConfigsFlowFromSettings(): Flow<ResolvedPluginsConfig> = flowOf(ResolvedPluginsConfig(emptyList()))
