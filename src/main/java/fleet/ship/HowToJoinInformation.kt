/*
 * Builds the multi-line join text from the workspace publishing data and bundle version. The
 * version line is appended without a newline, so the text has no trailing line break.
 */
package fleet.ship

import fleet.common.WorkspacePublishingDataEntity
import fleet.dock.api.ShipBundleVersion

/**
 * The text printed for a person who wants to join the workspace.
 */
internal fun howToJoinInformation(publishingData: WorkspacePublishingDataEntity, version: ShipBundleVersion): String {
  val workspace = publishingData.workspace
  return buildString {
    appendLine("Workspace '${workspace.name ?: "unnamed"}' (${workspace.workspaceId.uid}) is running")
    appendLine("  address: ${publishingData.address.host}:${publishingData.address.port}")
    appendLine("  lobby: ${publishingData.lobbyAddress}")
    // A workspace whose published value is null still gets a line, which says it is not published.
    appendLine(publishingData.published?.let { "  published as $it" } ?: "  not published")
    append("  version: ${version.version}")
  }
}
