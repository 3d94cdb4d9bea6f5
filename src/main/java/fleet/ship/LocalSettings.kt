/*
 * Starts reading local settings asynchronously and places the pending result in the coroutine
 * context while a body runs, so capturedLocalSettings can later await it from any code running in
 * that context.
 */
package fleet.ship

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPaths
import fleet.dock.connectors.LocalSettings
import fleet.dock.connectors.readLocalSettings
import fleet.preferences.isFleetTestMode
import fleet.util.async.use
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

private val SettingsContextElementKey: DockContextElement.Key<Deferred<LocalSettings>> =
  DockContextElement.Key<Deferred<LocalSettings>>("fleet.dock.settings")

suspend fun withCapturedLocalSettings(
  dockPaths: DockPaths,
  body: suspend CoroutineScope.(Deferred<LocalSettings>) -> Unit,
): Unit = coroutineScope {
  // Reading starts at once and runs alongside body, which only waits if it awaits the result.
  val deferred = async { readLocalSettings(dockPaths) }
  deferred.use {
    withContext(DockContextElement(key = SettingsContextElementKey, value = deferred)) {
      body(deferred)
    }
  }
}

suspend fun capturedLocalSettings(): LocalSettings? {
  val contextElement = coroutineContext[SettingsContextElementKey]
  // outside of test mode the settings must have been captured
  if (!isFleetTestMode() && contextElement == null)
    error("localSettings doesn't exist on coroutine context")
  // When the element is missing in test mode, this returns null instead of failing.
  return contextElement?.value?.await()
}
