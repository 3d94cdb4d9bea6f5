/*
 * Wraps the ship launcher block in captured local settings.
 */
package fleet.ship

import fleet.dock.api.DockPaths
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipLauncher
import fleet.modules.api.FleetModuleLayerLoader
import fleet.tracing.runtime.Span

import kotlinx.coroutines.CoroutineScope

/**
 * Captures the dock's local settings for everything the launcher runs, ships included.
 */
internal suspend fun withShipLauncherScope(
  shipBundle: ShipBundle,
  body: suspend CoroutineScope.(ShipLauncher) -> Unit,
  rootSpan: Span?,
  moduleLayerLoader: FleetModuleLayerLoader,
) {
  // Dock paths are taken from the calling coroutine's context. The settings are captured only for
  // as long as withShipLauncherBlock runs.
  withCapturedLocalSettings(DockPaths.fromContext()) {
    withShipLauncherBlock(shipBundle, body, rootSpan, moduleLayerLoader)
  }
}
