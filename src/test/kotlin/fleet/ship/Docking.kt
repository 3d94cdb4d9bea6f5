/*
 * Test helpers: dock runs one ship launch to completion on a blocking dock context, and captured
 * records what a block prints to stdout and logs through the root logger.
 */
package fleet.ship

import fleet.dock.api.DockExit
import fleet.dock.api.Ship
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipType
import fleet.dock.dockContext
import fleet.dock.launchShip
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.util.Collections
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/**
 * Tests derive the expected fsd host ids and log texts from this id.
 */
const val DOCK_HOST_ID = "dock"

/**
 * A relative path, resolved against the working directory of the test run.
 */
val bundledCodeCache: Path = Path.of("stubs/bundled-code-cache")

/** Launches one ship as the dock stand-in does, with the dock's home at home. */
fun dock(home: Path, type: ShipType, params: String, exit: DockExit = DockExit {}, codeCache: Path = bundledCodeCache,
         body: suspend CoroutineScope.(Ship) -> Unit) =
  runBlocking(dockContext(home, codeCache, exit, DOCK_HOST_ID)) { launchShip(type, ShipParams(params), body) }

/** What body printed and logged while it ran. */
class Output(val printed: String, val logged: List<String>)

/**
 * System.out and the root logger belong to the whole process, so output from other threads during
 * body lands here too. Both are restored in finally even if body throws.
 */
fun captured(body: () -> Unit): Output {
  val logged = Collections.synchronizedList(mutableListOf<String>())
  val handler = object : Handler() {
    override fun publish(record: LogRecord) { logged += record.message }
    override fun flush() = Unit
    override fun close() = Unit
  }
  val printed = ByteArrayOutputStream()
  val out = System.out
  Logger.getLogger("").addHandler(handler)
  System.setOut(PrintStream(printed, true))
  try {
    body()
  } finally {
    System.setOut(out)
    Logger.getLogger("").removeHandler(handler)
  }
  return Output(printed.toString(), logged.toList())
}
