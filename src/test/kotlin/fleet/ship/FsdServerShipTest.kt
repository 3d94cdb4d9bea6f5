/*
 * Tests the fsd server ship end to end through dock: its HTTP endpoint and secret, the fsd command
 * log under the dock home, launch failures, and the update stream of the topology API. Each test
 * gets a fresh temporary home and at most 30 seconds.
 */
package fleet.ship

import fleet.api.HostId
import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.api.topology.TopologyApi
import fleet.api.topology.TopologyUpdate
import fleet.dock.api.ShipType
import fleet.dock.connectors.FsdServerParams
import fleet.rpc.remoteApiDescriptor
import fleet.util.UID
import fleet.workspace.SharedFsdInstance.FsdCommand
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readLines
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

@Timeout(30)
class FsdServerShipTest {
  @TempDir
  lateinit var home: Path

  /**
   * Port 0 lets the system choose a free port, and the ship state reports the port actually bound.
   * That is why the test checks the port is not "0".
   */
  private val params = """{"host":"127.0.0.1","port":0}"""

  /**
   * Sends a GET to the root path and returns only the status code, discarding the response body. A
   * non-null secret is added as a bearer Authorization header.
   */
  private fun status(port: String?, secret: String?): Int {
    val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/"))
    secret?.let { request.header("Authorization", "Bearer $it") }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode()
  }

  @Test
  fun `fsd server ship serves its bound port and has the shared fsd serve it while it is up`() {
    // Copied out of the ship so the assertions can also run after dock has returned.
    var state = emptyMap<String, String>()
    dock(home, FsdServerParams.type, params) { ship ->
      state = ship.state.value.map
      assertEquals(401, status(state["workspacePort"], null))
      assertEquals(200, status(state["workspacePort"], state["workspaceSecret"]))
    }
    assertEquals("127.0.0.1", state["workspaceHost"])
    assertNotEquals("0", state["workspacePort"])

    // The log holds one JSON command per line. The expected order is: start of the local instance,
    // start of the server instance, then the stops in reverse order.
    val commands = home.resolve("logs/fsd.log").readLines().map { Json.decodeFromString(FsdCommand.serializer(), it) }
    val startLocal = commands[0] as FsdCommand.Start
    val startServer = commands[1] as FsdCommand.Start
    // Expected host ids are the dock host id with a suffix, giving dock-local and dock-fsd.
    assertEquals(HostId(UID.fromString("$DOCK_HOST_ID-local")), startLocal.fsdParameters.fsdHostId)
    assertEquals(HostId(UID.fromString("$DOCK_HOST_ID-fsd")), startServer.fsdParameters.fsdHostId)
    assertEquals(state["workspacePort"], startServer.fsdParameters.workspacePort.toString())
    assertEquals(state["workspaceSecret"], startServer.fsdParameters.workspaceSecret)
    assertEquals(listOf(FsdCommand.Stop(startServer.instance), FsdCommand.Stop(startLocal.instance)), commands.drop(2))
    // No child process of the test JVM may remain once dock returns.
    assertEquals(0, ProcessHandle.current().children().count(), "the fsd has exited")
  }

  @Test
  fun `a launch fails on an unknown ship type, bad params and an fsd missing from the code cache`() {
    // Each failure is thrown out of dock itself. An unknown type gives IllegalArgumentException
    // naming the type, truncated JSON gives SerializationException, and an empty code cache gives
    // IllegalStateException.
    val unknown = assertThrows<IllegalArgumentException> { dock(home, ShipType("nope"), params) {} }
    assertTrue("nope" in unknown.message!!, unknown.message)
    assertThrows<SerializationException> { dock(home, FsdServerParams.type, """{"host":1""") {} }
    val noFsd = assertThrows<IllegalStateException> {
      dock(home, FsdServerParams.type, params, codeCache = home.resolve("empty").createDirectories()) {}
    }
    assertTrue("fsd is not in the code cache" in noFsd.message!!, noFsd.message)
  }

  @Test
  fun `topology api emits one update per provider added or removed`() = runBlocking {
    // Runs without dock: the topology API is driven by setting the topology of the active
    // connections directly.
    withServerRequestDispatcher { connection ->
      withTopologyApi(connection) {
        val api = connection.serviceProxy.proxy(remoteApiDescriptor<TopologyApi>(), FsdServerParams.FSD_SERVER_ROUTE)
        // Updates are moved into a channel so they can be received one by one in order. The
        // channel is cancelled at the end so the block can finish.
        val updates = produce { api.subscribe().collect { send(it) } }
        val (a, b, c) = listOf("a", "b", "c").map { Provider(ProviderId(it), "api") }
        val (route1, route2) = listOf(UID.random(), UID.random())
        val topology = connection.activeConnections.topology
        // Providers on all routes count together, so a and b arrive as two adds. Replacing b with
        // c on route2 then gives an add for c before the removal of b.
        topology.value = mapOf(route1 to mapOf(a.id to a), route2 to mapOf(b.id to b))
        assertEquals(listOf(TopologyUpdate.ProviderAdded(a), TopologyUpdate.ProviderAdded(b)), listOf(updates.receive(), updates.receive()))
        topology.value = mapOf(route1 to mapOf(a.id to a), route2 to mapOf(c.id to c))
        assertEquals(listOf(TopologyUpdate.ProviderAdded(c), TopologyUpdate.ProviderRemoved(b.id)), listOf(updates.receive(), updates.receive()))
        updates.cancel()
      }
    }
  }
}
