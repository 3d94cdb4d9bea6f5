// Stand-in (plain) for the dock's parameters of the two ship types that this module launches.
package fleet.dock.connectors

import fleet.dock.api.ShipType
import fleet.util.UID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FsdServerParams(val host: String, val port: Int) {
  companion object {
    val type = ShipType("fsd-server")
    val FSD_SERVER_ROUTE: UID = UID.fromString("fsd-server")
  }
}

@Serializable
sealed class WorkspaceServerParams {
  @Serializable
  @SerialName("args")
  data class WorkspaceArgs(val args: List<String>) : WorkspaceServerParams()

  @Serializable
  @SerialName("options")
  data class WorkspaceOptions(val workspaceOptionsJson: String) : WorkspaceServerParams()

  companion object {
    val type = ShipType("workspace-server")
  }
}
