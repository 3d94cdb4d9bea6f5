// Stand-in (plain) for the dock, the host process that loads this module. It builds the dock context, finds
// ShipLauncherProvider with ServiceLoader, launches one ship of the type and params JSON given on the command line,
// prints its state and keeps it up until a line or the end of standard input.
package fleet.dock

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockExit
import fleet.dock.api.DockIdentity
import fleet.dock.api.DockPaths
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipBundleDescriptor
import fleet.dock.api.ShipBundleVersion
import fleet.dock.api.ShipId
import fleet.dock.api.ShipLauncherProvider
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipType
import fleet.dock.connectors.CommonDockPathKeys
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.fus.aiFusAllowedStateFlow
import fleet.dock.connectors.fus.mainFusAllowedStateFlow
import fleet.dock.connectors.machineId
import fleet.dock.connectors.region.RegionUrlMapper
import fleet.dock.connectors.region.regionUrlMapperKey
import fleet.dock.connectors.trustManager
import fleet.modules.api.FleetModuleLayerLoader
import fleet.util.UID
import java.nio.file.Path
import java.security.KeyStore
import java.util.ServiceLoader
import javax.net.ssl.TrustManagerFactory
import kotlin.coroutines.CoroutineContext
import kotlin.io.path.createDirectories
import kotlin.system.exitProcess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.Json

/** The bundle this dock ships: its version and the name of the fsd in the code cache. */
val shipBundle = ShipBundle(ShipBundleDescriptor(ShipBundleVersion("1.0"), fsd = "fsd"), ModuleLayer.boot())

object DockModuleLayerLoader : FleetModuleLayerLoader

/** What the dock puts on a ship launcher's context; the paths lie under home. */
fun dockContext(home: Path, bundledCodeCache: Path, exit: DockExit, hostId: String = UID.random().toString()): CoroutineContext {
  val paths = mapOf(
    CommonDockPathKeys.logsPath to home.resolve("logs"),
    CommonDockPathKeys.cachesPath to home.resolve("caches"),
    CommonDockPathKeys.configPath to home.resolve("config"),
    DockPathKeys.codeCachePath to home.resolve("code-cache"),
  ).mapValues { it.value.createDirectories().toAbsolutePath().toString() } +
    (DockPathKeys.bundledCodeCachePath to bundledCodeCache.toAbsolutePath().toString())
  val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }.trustManagers
  return DockContextElement(DockIdentity.key, DockIdentity(hostId)) +
    DockContextElement(DockPaths.key, DockPaths(paths)) +
    DockContextElement(DockExit.key, exit) +
    DockContextElement(trustManager, CompletableDeferred(trustManagers.first())) +
    DockContextElement(machineId, CompletableDeferred(UID.random().toString())) +
    DockContextElement(mainFusAllowedStateFlow, MutableStateFlow(false)) +
    DockContextElement(aiFusAllowedStateFlow, MutableStateFlow(false)) +
    DockContextElement(regionUrlMapperKey, RegionUrlMapper { it })
}

/** Launches one ship through the ShipLauncherProvider that the module registers. */
suspend fun launchShip(shipType: ShipType, shipParams: ShipParams, body: suspend CoroutineScope.(Ship) -> Unit) {
  val provider = ServiceLoader.load(ShipLauncherProvider::class.java).first()
  provider.withShipLauncher(shipBundle, DockModuleLayerLoader, mapOf("root.span" to null)) { launcher ->
    launcher.withShip(shipType, shipParams, emptyMap(), ShipId(UID.random().toString()), body)
  }
}

fun main(args: Array<String>) {
  if (args.size != 2) {
    System.err.println("usage: dock <ship type> '<params JSON>'")
    exitProcess(2)
  }
  val home = Path.of(System.getProperty("dock.home", "target/dock-home"))
  val bundledCodeCache = Path.of(System.getProperty("dock.bundledCodeCache", "stubs/bundled-code-cache"))
  var exitCode = 0
  try {
    runBlocking(dockContext(home, bundledCodeCache, { exitCode = it })) {
      launchShip(ShipType(args[0]), ShipParams(args[1])) { ship ->
        println(Json.encodeToString(ship.state.value.map))
        runInterruptible(Dispatchers.IO) { readlnOrNull() }
      }
    }
  } catch (e: Exception) {
    System.err.println("dock: ${e.message}")
    exitCode = 1
  }
  exitProcess(exitCode)
}
