/*
 * Defines the command-line options for starting a workspace server on top of WorkspaceCommand, and
 * turns the chosen --auth values into authorizer specs. Options are read lazily through Clikt
 * property delegates. Some have defaults: the local host, port 0 and the production lobby address.
 * The authorizers property maps each auth choice to a spec and requires an authorizer URL when
 * OAuth is chosen.
 */
package fleet.ship

import com.github.ajalt.clikt.parameters.options.default

import fleet.common.AuthorizerSpec
import fleet.rpc.relay.productionLobbyAddress
import fleet.util.NetUtils
import fleet.workspace.cli.AuthorizerCLIChoice
import fleet.workspace.cli.WorkspaceCommand
import fleet.workspace.cli.getAuthOption
import fleet.workspace.cli.getAuthorizerUrlOption
import fleet.workspace.cli.getEnableSmartModeOption
import fleet.workspace.cli.getHostUidOption
import fleet.workspace.cli.getLobbyOption
import fleet.workspace.cli.getProjectDirOption
import fleet.workspace.cli.getPublishOption
import fleet.workspace.cli.getWarmupOption
import fleet.workspace.cli.getWorkspaceHostOption
import fleet.workspace.cli.getWorkspaceNameOption
import fleet.workspace.cli.getWorkspacePortOption
import fleet.workspace.cli.getWorkspaceUidOption

class WorkspaceServerCommand : WorkspaceCommand() {

  internal val workspaceUid by getWorkspaceUidOption()

  internal val hostUid by getHostUidOption()

  internal val workspaceHost by getWorkspaceHostOption().default(NetUtils.localHost())

  internal val workspacePort by getWorkspacePortOption().default(0)

  internal val workspaceName by getWorkspaceNameOption()

  internal val lobby by getLobbyOption().default(productionLobbyAddress)

  internal val warmup by getWarmupOption()

  internal val publish by getPublishOption()

  internal val projectDirs by getProjectDirOption()

  private val auth by getAuthOption()

  private val authorizerUrl by getAuthorizerUrlOption()

  internal val enableSmartMode by getEnableSmartModeOption()

  /**
   * This is recomputed on every access. Repeated choices collapse into one entry in the set, and
   * an empty auth list gives an empty set.
   */
  internal val authorizers: Set<AuthorizerSpec>
    get() {
      return auth.map { arg ->
        when (arg) {
          AuthorizerCLIChoice.ACCEPT_EVERYONE -> AuthorizerSpec.AcceptsEveryone
          AuthorizerCLIChoice.WAITING_LIST -> AuthorizerSpec.WaitingList
          // OAuth needs --authorizerUrl. Without it the getter throws IllegalArgumentException
          // instead of returning a partial set.
          AuthorizerCLIChoice.OAUTH -> when (val urlSpec = authorizerUrl) {
            null -> {
              throw IllegalArgumentException("No --authorizerUrl provided for --auth=oauth")
            }
            else -> {
              AuthorizerSpec.OAuthSpec(urlSpec)
            }
          }
        }
      }.toSet()
    }
}
