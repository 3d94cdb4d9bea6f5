// Stand-in (replacement) for the platform's logging context: the values travel on the coroutine context.
package fleet.util.logging.shared

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class FleetMDC(val values: Map<String, String>) : AbstractCoroutineContextElement(FleetMDC) {
  companion object Key : CoroutineContext.Key<FleetMDC> {
    fun forWorkspace(shipId: String, workspaceId: String): FleetMDC = FleetMDC(mapOf("ship" to shipId, "workspace" to workspaceId))
  }
}
