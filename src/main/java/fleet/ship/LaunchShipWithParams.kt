/*
 * Launches a ship by forwarding every launch input unchanged to the typed launcher's withShip,
 * including the body that takes the Ship.
 */
package fleet.ship

import fleet.codecache.CodeCache
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.modules.api.FleetModuleLayerLoader
import kotlinx.coroutines.CoroutineScope

suspend fun launchShipWithParams(typedShipLauncher: TypedShipLauncher<Any>, config: Any, transientShipParams: Map<String, Any>, shipId: ShipId, localFsd: LocalFsd, shipSignedCodeCache: CodeCache, moduleLayerLoader: FleetModuleLayerLoader, shipBundle: ShipBundle, body: suspend CoroutineScope.(Ship) -> Unit) {
  // The arguments follow the same order as this function's parameters.
  typedShipLauncher.withShip(config, transientShipParams, shipId, localFsd, shipSignedCodeCache, moduleLayerLoader, shipBundle, body)
}
