/*
 * Tests the workspace server ship launched through dock, with both argument-style and options-JSON
 * params. It checks the published state and entities, the printed join text, the logged workspace
 * roots and warmup, the help path with its exit code, and a parameter error.
 */
package fleet.ship

import com.jetbrains.rhizomedb.Db
import fleet.common.AuthorizerSpec
import fleet.common.SmartModeInitiationReason
import fleet.common.WorkspaceEntity
import fleet.common.WorkspacePublishingDataEntity
import fleet.common.fs.InitialSharedWorkspaceRootsInitializedEntity
import fleet.dock.connectors.WorkspaceServerParams
import fleet.util.UID
import fleet.util.serialization.defaultJson
import fleet.workspace.WorkspaceId
import fleet.workspace.WorkspaceOptions
import fleet.workspace.WorkspaceOptionsSerializer
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

@Timeout(30)
class WorkspaceServerShipTest {
  @TempDir
  lateinit var home: Path

  /**
   * Encodes params of the form {"type":"args","args":[...]}, which carry a command line for the
   * workspace server.
   */
  private fun args(vararg args: String) = buildJsonObject {
    put("type", "args")
    putJsonArray("args") { args.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } }
  }.toString()

  @Test
  fun `workspace server ship from args, help and the oauth error`() {
    // Two real project directories under home, each passed with its own --projectDir.
    val (a, b) = listOf("a", "b").map { home.resolve(it).createDirectories() }
    var state = emptyMap<String, String>()
    var published: UID? = null
    val output = captured {
      dock(home, WorkspaceServerParams.type, args("--name", "demo", "--projectDir", "$a", "--projectDir", "$b", "--publish",
                                                 "--auth", "accept_everyone", "--enableSmartMode", "--warmup", "java")) { ship ->
        state = ship.state.value.map
        // Read while the ship runs. Because singleOrNull gives null for none or several, the !!
        // also asserts there is exactly one entity.
        val data = WorkspacePublishingDataEntity.singleOrNull()!!
        published = data.published
        assertEquals(listOf(AuthorizerSpec.AcceptsEveryone), data.authorizers)
        assertEquals(SmartModeInitiationReason.StartupOption, data.workspace[WorkspaceEntity.smartModeAttr])
        // Only one initialization entity, even though two roots are given.
        assertEquals(1, Db.current().all(InitialSharedWorkspaceRootsInitializedEntity).size)
      }
    }
    assertNotEquals("0", state["workspacePort"])
    assertTrue(state.getValue("workspaceSecret").isNotEmpty())
    // The printed join text must name the workspace, its bound address, the published id and
    // version 1.0.
    listOf("Workspace 'demo'", "127.0.0.1:${state["workspacePort"]}", "published as ${published!!}", "version: 1.0").forEach {
      assertTrue(it in output.printed, output.printed)
    }
    listOf("workspace root $a of host $DOCK_HOST_ID", "workspace root $b of host $DOCK_HOST_ID", "warmup java over [$a, $b]").forEach {
      assertTrue(it in output.logged, "$it in ${output.logged}")
    }

    var exitCode: Int? = null
    // --help ends through the DockExit callback with code 0. Body would throw if it were called.
    val help = captured { dock(home, WorkspaceServerParams.type, args("--help"), exit = { exitCode = it }) { error("no ship for help") } }
    assertTrue("Workspace server CLI Options:" in help.printed && "--projectDir" in help.printed, help.printed)
    assertEquals(0, exitCode)
    assertFalse(help.logged.any { it.startsWith("workspace server") }, "no server started")

    // --auth oauth without --authorizerUrl is rejected with exactly this message.
    val oauth = assertThrows<IllegalArgumentException> { dock(home, WorkspaceServerParams.type, args("--auth", "oauth")) {} }
    assertEquals("No --authorizerUrl provided for --auth=oauth", oauth.message)
  }

  @Test
  fun `workspace server ship from options json leaves the shared fsd alone without startFsd`() {
    // startFsd is false; the id w1 is checked later in the printed text.
    val options = WorkspaceOptions(WorkspaceId(UID.fromString("w1")), name = "opts", startFsd = false)
    val params = WorkspaceServerParams.WorkspaceOptions(defaultJson.encodeToString(WorkspaceOptionsSerializer, options))
    var state = emptyMap<String, String>()
    val output = captured {
      // In options mode the whole WorkspaceServerParams is encoded with its serializer, unlike the
      // args helper.
      dock(home, WorkspaceServerParams.type, defaultJson.encodeToString(WorkspaceServerParams.serializer(), params)) { ship ->
        state = ship.state.value.map
        assertNull(WorkspacePublishingDataEntity.singleOrNull()!!.published)
      }
    }
    assertTrue("Workspace 'opts' (w1)" in output.printed && "not published" in output.printed, output.printed)
    assertNotEquals("0", state["workspacePort"])
    // The dock host id in quotes in the fsd log would mean the fsd serves the workspace host. With
    // startFsd off it must not appear.
    assertFalse("\"$DOCK_HOST_ID\"" in home.resolve("logs/fsd.log").readText(), "the fsd does not serve the workspace host")
  }
}
