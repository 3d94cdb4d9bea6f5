/*
 * Declares the contract for launching a ship of one ShipType whose parameters have type T, with
 * the serializer used to encode and decode those parameters.
 */
package fleet.ship

import fleet.bundles.CoordinatesResolution
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.modules.api.FleetModuleLayerLoader

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer

interface TypedShipLauncher<T> {
  val serializer: KSerializer<T>
  val shipType: ShipType
  /**
   * Implementations get typed and untyped transient params plus loading context, and pass the
   * launched Ship to body, which runs with a CoroutineScope receiver.
   */
  suspend fun withShip(
    shipParams: T,
    transientShipParams: Map<String, Any>,
    shipId: ShipId,
    localFsd: LocalFsd,
    coordinatesResolution: CoordinatesResolution,
    moduleLayerLoader: FleetModuleLayerLoader,
    shipBundle: ShipBundle,
    body: suspend CoroutineScope.(Ship) -> Unit
  )
}
