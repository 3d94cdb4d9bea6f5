package fleet.ship

import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipLauncher
import fleet.modules.api.FleetModuleLayerLoader
import fleet.tracing.runtime.Span

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the launcher startup in this scope; a missing root span becomes the no-op span.
 */
internal suspend fun CoroutineScope.withShipLauncherSpanBody(
  shipBundle: ShipBundle,
  body: suspend CoroutineScope.(ShipLauncher) -> Unit,
  rootSpan: Span?,
  moduleLayerLoader: FleetModuleLayerLoader,
) {
  SpannedShipLauncherBlock(shipBundle, body, rootSpan ?: Span.Noop, moduleLayerLoader).invoke(this)
}
