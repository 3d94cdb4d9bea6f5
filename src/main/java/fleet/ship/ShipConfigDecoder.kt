/*
 * Decodes the ship's config string with the launcher's serializer, anew on each invocation.
 */
package fleet.ship

import fleet.dock.api.ShipParams
import fleet.util.serialization.defaultJson

class ShipConfigDecoder(private val typedShipLauncher: TypedShipLauncher<Any>, private val shipParams: ShipParams) : (() -> Any) {
  override fun invoke(): Any {
    return defaultJson.decodeFromString(typedShipLauncher.serializer, shipParams.config)
  }
}
