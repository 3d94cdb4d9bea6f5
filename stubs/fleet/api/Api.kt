// Stand-in (plain) for the platform's API types that the workspace ship uses.
package fleet.api

import fleet.rpc.RemoteApiDescriptor
import fleet.util.UID
import java.nio.file.Path
import kotlinx.serialization.Serializable

@Serializable
data class HostId(val uid: UID) {
  override fun toString(): String = uid.toString()
}

data class FileAddress(val hostId: HostId, val path: Path)

/** The workspace's roots: folders of a host that the workspace shows. */
interface WorkspaceRootApi {
  suspend fun addWorkspaceRoot(address: FileAddress)

  companion object : RemoteApiDescriptor<WorkspaceRootApi>("WorkspaceRootApi")
}
