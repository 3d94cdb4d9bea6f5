/*
 * Supplies ship launchers by reading a tracing span from the dock context and installing it as a
 * coroutine context element. It then delegates to withShipLauncherScope with the bundle, the body,
 * the span and the module loader.
 */
package fleet.ship

import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipLauncherProvider
import fleet.modules.api.FleetModuleLayerLoader
import fleet.reporting.shared.tracing.asContextElement
import fleet.tracing.runtime.Span
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

class ShipLauncherProviderImpl : ShipLauncherProvider {
  override suspend fun withShipLauncher(
    shipBundle: ShipBundle,
    moduleLayerLoader: FleetModuleLayerLoader,
    dockContext: Map<String, Any?>,
    body: suspend CoroutineScope.(ShipLauncher) -> Unit,
  ) {
    // Falls back to a no-op span when the dock context carries none.
    val rootSpan = dockContext["root.span"] as Span? ?: Span.Noop
    // Wrapping the delegation puts the span into the coroutine context that withShipLauncherScope
    // runs in.
    withContext(rootSpan.asContextElement()) {
      withShipLauncherScope(shipBundle, body, rootSpan, moduleLayerLoader)
    }
  }


  companion object {
    /**
     * Logger for this class, held in the companion so all instances share it.
     */
    val logger: KLogger = KLoggers.logger(ShipLauncherProviderImpl::class)
  }
}
