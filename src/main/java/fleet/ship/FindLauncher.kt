package fleet.ship

import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipType

/**
 * The launcher of the ship type among those of this module; an unknown type fails naming it.
 */
@Suppress("UNCHECKED_CAST")
internal fun findLauncher(shipBundle: ShipBundle, shipType: ShipType): TypedShipLauncher<Any> =
  requireNotNull(listOf(FsdServerShipLauncher(), WorkspaceServerShipLauncher()).firstOrNull { it.shipType == shipType }) {
    "no ship launcher for ship type ${shipType.type}"
  } as TypedShipLauncher<Any>
