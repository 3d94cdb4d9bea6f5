// Stand-in (replacement) for the workspace server's command line, over clikt.
package fleet.workspace.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.CliktError
import com.github.ajalt.clikt.core.ParameterHolder
import com.github.ajalt.clikt.core.PrintHelpMessage
import com.github.ajalt.clikt.core.parse
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.multiple
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.enum
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.path

abstract class WorkspaceCommand : CliktCommand(name = "workspace-server") {
  override fun run() = Unit
}

enum class AuthorizerCLIChoice { ACCEPT_EVERYONE, WAITING_LIST, OAUTH }

sealed class ParseResult {
  class CommandHelp(val formattedHelp: String) : ParseResult()
  class ParsedCommand<T : CliktCommand>(val command: T) : ParseResult()
}

/** Parses the arguments; a request for help is a result, a bad argument fails with the parser's message. */
fun <T : CliktCommand> T.safelyParse(args: List<String>): ParseResult =
  try {
    parse(args)
    ParseResult.ParsedCommand(this)
  } catch (e: PrintHelpMessage) {
    ParseResult.CommandHelp(getFormattedHelp().orEmpty())
  } catch (e: CliktError) {
    throw IllegalArgumentException(getFormattedHelp(e), e)
  }

fun ParameterHolder.getWorkspaceUidOption() = option("--workspaceUid", help = "id of the workspace (random when absent)")
fun ParameterHolder.getHostUidOption() = option("--hostUid", help = "host id of the workspace (the dock's when absent)")
fun ParameterHolder.getWorkspaceHostOption() = option("--host", help = "host to bind the workspace server to")
fun ParameterHolder.getWorkspacePortOption() = option("--port", help = "port to bind the workspace server to (0: any)").int()
fun ParameterHolder.getWorkspaceNameOption() = option("--name", help = "name of the workspace")
fun ParameterHolder.getLobbyOption() = option("--lobby", help = "address of the lobby")
fun ParameterHolder.getWarmupOption() = option("--warmup", help = "provider to warm up over the project dirs").multiple()
fun ParameterHolder.getPublishOption() = option("--publish", help = "publish the workspace").flag()
fun ParameterHolder.getProjectDirOption() = option("--projectDir", help = "folder to open as a workspace root").path().multiple()
fun ParameterHolder.getAuthOption() = option("--auth", help = "who may join").enum<AuthorizerCLIChoice> { it.name.lowercase() }.multiple()
fun ParameterHolder.getAuthorizerUrlOption() = option("--authorizerUrl", help = "authorizer for --auth=oauth")
fun ParameterHolder.getEnableSmartModeOption() = option("--enableSmartMode", help = "start smart mode").flag()
