package fleet.ship

import fleet.api.HostId
import fleet.dock.api.DockPaths
import fleet.util.UID
import fleet.workspace.WorkspaceId
import fleet.workspace.WorkspaceOptions

/**
 * The workspace options of the parsed command; without --workspaceUid the workspace gets a random id.
 */
internal fun WorkspaceServerCommand.toWorkspaceOptions(dockPaths: DockPaths): WorkspaceOptions = WorkspaceOptions(
  workspaceId = WorkspaceId(workspaceUid?.let { UID.fromString(it) } ?: UID.random()),
  workspaceHostId = hostUid?.let { HostId(UID.fromString(it)) },
  host = workspaceHost,
  port = workspacePort,
  name = workspaceName,
  lobbyAddress = lobby,
  projectDirs = projectDirs,
  providersToWarmup = warmup,
  publish = publish,
  authorizers = authorizers,
  enableSmartMode = enableSmartMode,
)
