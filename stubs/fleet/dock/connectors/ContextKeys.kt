// Stand-in (plain) for the dock's connector keys: the values the dock puts on a ship launcher's context.
package fleet.dock.connectors

import fleet.dock.api.DockContextElement
import fleet.dock.api.ShipType
import fleet.modules.api.FleetModuleLayerLoader
import javax.net.ssl.TrustManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Deferred

val trustManager = DockContextElement.Key<Deferred<TrustManager>>("dock.trustManager")
val proxySettings = DockContextElement.Key<Deferred<*>>("dock.proxySettings")
val machineId = DockContextElement.Key<Deferred<*>>("dock.machineId")
val anonymizedMachineIdGenerator = DockContextElement.Key<suspend (String) -> String>("dock.anonymizedMachineIdGenerator")
val dockModuleLayerLoaderKey = DockContextElement.Key<FleetModuleLayerLoader>("dock.moduleLayerLoader")
val defaultShipTypeKey = DockContextElement.Key<ShipType>("dock.defaultShipType")

val CoroutineContext.defaultShipType: ShipType? get() = this[defaultShipTypeKey]?.value

object Air {
  val shipType = ShipType("air")
}

object CommonDockPathKeys {
  const val logsPath = "logs"
  const val cachesPath = "caches"
  const val configPath = "config"
}

object DockPathKeys {
  const val codeCachePath = "codeCache"
  const val bundledCodeCachePath = "bundledCodeCache"
}

/** The command line arguments among a ship's transient parameters. */
fun Map<String, Any>.getArgs(): List<*> = this["args"] as? List<*> ?: emptyList<Any>()
