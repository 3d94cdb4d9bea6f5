package fleet.ship

import fleet.common.waitForWorkspacePublishingData
import fleet.dock.api.Ship
import fleet.dock.api.ShipState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Runs body with the state of the running workspace server: its address and secret while body runs, empty after.
 */
internal suspend fun withRunningState(body: suspend (MutableStateFlow<ShipState>) -> Unit) {
  val publishingData = waitForWorkspacePublishingData()
  val runningState = MutableStateFlow(ShipState(mapOf(
    "workspaceHost" to publishingData.address.host,
    "workspacePort" to publishingData.address.port.toString(),
    "workspaceSecret" to publishingData.secret
  )))
  try {
    body(runningState)
  } finally {
    runningState.value = ShipState(emptyMap())
  }
}

/**
 * The workspace ship; it knows no command.
 */
internal fun workspaceServerShip(runningState: StateFlow<ShipState>, commandsScope: CoroutineScope): Ship = object : Ship {
  override val meta: Map<String, Any> = emptyMap()

  override val state: StateFlow<ShipState> = runningState

  override fun perform(command: String, params: Map<String, Any>): Nothing {
    error("unknown command $command")
  }
}
