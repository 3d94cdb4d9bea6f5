// Stand-in (plain) for the transactor bootstrap and the plugins installation: plugins are logged, not loaded.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.bundles.CoordinatesResolution
import fleet.bundles.PluginDescriptor
import fleet.common.plugins.ResolvedPluginsConfig
import fleet.kernel.TransactorMiddleware
import fleet.modules.api.FleetModuleLayerLoader
import fleet.util.logging.KLoggers
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

private val logger = KLoggers.logger(PluginEntity::class)

data class SelectorContext(val middleware: TransactorMiddleware, val coroutineContext: CoroutineContext)

class PluginEntity : Entity() {
  val plugin: PluginDescriptor get() = this[pluginAttr]

  companion object : EntityType<PluginEntity>({ PluginEntity() }) {
    val pluginAttr = Attribute<PluginEntity, PluginDescriptor>("plugin")
  }
}

/** A plugin loaded into a layer, with the entities it contributes. */
class PluginLayerEntity : Entity() {
  val plugin: PluginEntity get() = this[pluginAttr]

  companion object : EntityType<PluginLayerEntity>({ PluginLayerEntity() }) {
    val pluginAttr = Attribute<PluginLayerEntity, PluginEntity>("pluginLayer.plugin")
    val contributionsAttr = Attribute<PluginLayerEntity, Set<Entity>>("contributions")
  }
}

/** Runs body on a fresh database, as a new transactor would. */
suspend fun <T> withTransactorBootstrap(middleware: TransactorMiddleware, body: suspend CoroutineScope.() -> T): T {
  logger.info { "transactor started with $middleware" }
  return withContext(Db.bind(Db()), body)
}

suspend fun <T> Flow<ResolvedPluginsConfig>.pluginsInstallation(
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: FleetModuleLayerLoader,
  dockModuleLayerLoader: FleetModuleLayerLoader?,
  layers: List<ModuleLayer>,
  selectors: Map<String, SelectorContext>,
  layerNames: List<String>,
  failOnError: Boolean,
  body: suspend CoroutineScope.() -> T,
): T {
  val plugins = first().plugins
  logger.info { "plugins $plugins would be installed into $layerNames" }
  return coroutineScope(body)
}
