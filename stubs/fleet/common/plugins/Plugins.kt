// Stand-in (plain) for the platform's plugin configuration: which plugins a workspace wants.
package fleet.common.plugins

import fleet.dock.api.DockPaths
import fleet.dock.connectors.readLocalSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class ResolvedPluginsConfig(val plugins: List<String>)

sealed class PluginConfigResolutionMode {
  data class Resolved(val config: ResolvedPluginsConfig) : PluginConfigResolutionMode()
  data class ConfigsFlow(val configs: Flow<ResolvedPluginsConfig>) : PluginConfigResolutionMode()
}

/** The plugins that the "plugins" array of the dock's settings.json names. */
fun pluginsConfigsFlowFromSettings(): Flow<ResolvedPluginsConfig> = flow {
  val plugins = readLocalSettings(DockPaths.fromContext()).settings["plugins"]?.jsonArray?.map { it.jsonPrimitive.content }
  emit(ResolvedPluginsConfig(plugins.orEmpty()))
}
