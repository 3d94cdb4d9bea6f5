// Stand-in (plain) for the shared file-system daemon's API: what it serves and the commands it reads.
package fleet.workspace

import fleet.api.HostId
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.Serializable

interface SharedFsdInstance {
  fun serve(workspaceHost: String,
            workspacePort: Int,
            workspaceSecret: String,
            fsdHostId: HostId,
            route: UID,
            essentialsOnly: Boolean,
            presentableName: String?): InstanceId

  fun stopServing(instance: InstanceId)

  @Serializable
  data class InstanceId(val id: UID)

  @Serializable
  data class FsdParameters(val workspaceHost: String,
                           val workspaceSecret: String,
                           val workspacePort: Int,
                           val fsdHostId: HostId,
                           val route: UID,
                           val essentialsOnly: Boolean,
                           val presentableName: String?)

  @Serializable
  sealed class FsdCommand {
    @Serializable
    data class Start(val fsdParameters: FsdParameters, val instance: InstanceId) : FsdCommand()

    @Serializable
    data class Stop(val instance: InstanceId) : FsdCommand()
  }
}

/** Has the daemon serve the workspace at the address while body runs. */
suspend fun <T> withFsdInstanceServing(instance: SharedFsdInstance, address: RealAddress, secret: String, hostId: HostId, route: UID,
                                       body: suspend CoroutineScope.() -> T): T {
  val id = instance.serve(address.host, address.port, secret, hostId, route, essentialsOnly = false, presentableName = null)
  try {
    return coroutineScope(body)
  } finally {
    instance.stopServing(id)
  }
}
