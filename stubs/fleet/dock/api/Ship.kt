// Stand-in (plain) for the dock's ship API, as the module implements and calls it.
package fleet.dock.api

import fleet.modules.api.FleetModuleLayerLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

data class ShipType(val type: String)

data class ShipId(val id: String)

data class ShipParams(val config: String)

data class ShipState(val map: Map<String, String>)

data class ShipBundleVersion(val version: String)

/** What a bundle holds: its version and the code cache name of its fsd executable. */
data class ShipBundleDescriptor(val version: ShipBundleVersion, val fsd: String)

data class ShipBundle(val shipBundleDescriptor: ShipBundleDescriptor, val moduleLayer: ModuleLayer)

interface Ship {
  val meta: Map<String, Any>
  val state: StateFlow<ShipState>
  fun perform(command: String, params: Map<String, Any>): Any?
}

interface ShipLauncher {
  suspend fun withShip(
    shipType: ShipType,
    shipParams: ShipParams,
    transientShipParams: Map<String, Any>,
    shipId: ShipId,
    body: suspend CoroutineScope.(Ship) -> Unit,
  )
}

interface ShipLauncherProvider {
  suspend fun withShipLauncher(
    shipBundle: ShipBundle,
    moduleLayerLoader: FleetModuleLayerLoader,
    dockContext: Map<String, Any?>,
    body: suspend CoroutineScope.(ShipLauncher) -> Unit,
  )
}
