/*
 * Opens a tracing span named withShipLauncher and runs withShipLauncherSpanBody inside it, so the
 * launcher work is recorded under that span.
 */
package fleet.ship

import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipLauncher
import fleet.modules.api.FleetModuleLayerLoader
import fleet.reporting.shared.tracing.spannedScope
import fleet.tracing.runtime.Span

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.withShipLauncherBlock(
  shipBundle: ShipBundle,
  body: suspend CoroutineScope.(ShipLauncher) -> Unit,
  rootSpan: Span?,
  moduleLayerLoader: FleetModuleLayerLoader,
) {
  spannedScope("withShipLauncher") {
    // All four arguments are forwarded unchanged, including rootSpan, which may be null.
    withShipLauncherSpanBody(shipBundle, body, rootSpan, moduleLayerLoader)
  }
}
