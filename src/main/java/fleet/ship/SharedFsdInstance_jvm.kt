/*
 * Runs a file-system daemon process for the duration of a caller's block and gives the block a
 * SharedFsdInstance whose serve and stopServing calls become commands. A launched coroutine starts
 * the process and logs its stdout and stderr. It then writes every command from the channel to the
 * daemon's stdin. After the block ends and the channel closes, it waits for the daemon to exit and
 * forcibly destroys the daemon and its descendants, so the function returns only after that
 * cleanup.
 */
package fleet.ship

import fleet.api.HostId
import fleet.multiplatform.shims.multiplatformIO
import fleet.multiplatform.shims.runInterruptible
import fleet.util.UID
import fleet.util.async.unlimitedDispatcher
import fleet.util.channels.channels
import fleet.util.channels.use
import fleet.util.logging.KLoggers
import fleet.workspace.SharedFsdInstance
import fleet.workspace.SharedFsdInstance.FsdCommand
import java.nio.file.Path
import java.util.stream.Collectors
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.serialization.json.Json

/**
 * Created on first use, so nothing is logged or set up until the daemon starts.
 */
private val log by lazy { KLoggers.logger(SharedFsdInstance::class) }

suspend fun <T> withSharedFsdInstance(logsPath: Path,
                                      fsdPath: Path,
                                      cachesPath: Path,
                                      configsPath: Path,
                                      ignores: List<Path>,
                                      envPatch: Map<String, String>,
                                      body: suspend CoroutineScope.(SharedFsdInstance) -> T): T = coroutineScope {
  // commands is the sending end used by the instance below; byFsd is read only by the launched
  // coroutine.
  val (commands: SendChannel<SharedFsdInstance.FsdCommand>, byFsd) = channels<SharedFsdInstance.FsdCommand>(Channel.UNLIMITED)
  launch {
    val pb = ProcessBuilder()
    // With one ignore /a the list ends with --ignore, /a; each ignored path adds its own flag
    // pair.
    val fsdCommand = buildList {
      add(fsdPath.toString())
      add("--read-workspaces-from-stdin")
      add("--logs-path"); add(logsPath.toString())
      add("--caches-path"); add(cachesPath.toString())
      add("--configs-path"); add(configsPath.toString())
      ignores.forEach {
        add("--ignore")
        add(it.toString())
      }
    }
    log.info { "Starting fsdaemon with $fsdCommand" }
    val env = pb.environment()
    // Entries replace inherited variables of the same name; the rest of the inherited environment
    // is kept.
    envPatch.forEach { (k, v) ->
      env[k] = v
    }
    pb.command(fsdCommand)
    val process = pb.start()
    val pid = process.pid()
    log.info { "Started FSD with pid $pid" }
    val descendants = mutableListOf<ProcessHandle>()
    try {
      // Launched in GlobalScope rather than as children, so the surrounding scope does not wait on
      // these blocking readers; they are cancelled explicitly during shutdown.
      val stdoutAndErr = GlobalScope.launch {
        launch(unlimitedDispatcher) {
          process.inputReader().forEachLine {
            log.info { "STDOUT: $it" }
          }
        }
        launch(unlimitedDispatcher) {
          process.errorReader().forEachLine {
            log.error { "STDERR: $it" }
          }
        }
      }
      try {
        // Each command is sent to the daemon as one JSON line on its stdin
        process.outputStream.writer(Charsets.UTF_8).use { stdin ->
          byFsd.consumeEach { command ->
            log.info { "Writing command $command" }
            // The blocking write runs on the IO dispatcher and can be interrupted if this
            // coroutine is cancelled.
            runInterruptible(Dispatchers.multiplatformIO) {
              stdin.append(Json.encodeToString(FsdCommand.serializer(), command)).append('\n')
              stdin.flush()
            }
          }
          // Captured while stdin is still open and the daemon is running, so its children can
          // still be found through its handle; the final cleanup kills them too.
          descendants += process.toHandle().descendants().collect(Collectors.toList())
        }
      }
      finally {
        // Marked at the start of shutdown, so the logged duration is the time spent waiting for
        // exit.
        val elapsed = TimeSource.Monotonic.markNow()
        stdoutAndErr.cancel()
        runInterruptible(Dispatchers.multiplatformIO) {
          log.debug { "Waiting FSD with pid ${pid} to exit" }
          // Blocks until the daemon exits on its own; nothing before this point kills it.
          val exitCode = process.waitFor()
          log.info { "Fsd pid $pid exit code $exitCode, ${elapsed.elapsedNow()}" }
        }
      }

    }
    finally {
      // Kill the daemon together with every process it has spawned
      val cleanup = buildList<ProcessHandle> {
        // Descendants still reachable now are combined with those recorded earlier; a process in
        // both lists is destroyed twice.
        process.descendants().forEach {
          add(it)
        }
        addAll(descendants)
        add(process.toHandle())
      }
      cleanup.forEach {
        it.destroyForcibly()
      }
    }
  }
  // Closing commands when body finishes or throws ends consumeEach above, which closes the
  // daemon's stdin and starts shutdown. The outer scope returns only after the daemon has exited
  // and been cleaned up.
  commands.use {
    val rustFsd = object : SharedFsdInstance {
      override fun serve(workspaceHost: String,
                         workspacePort: Int,
                         workspaceSecret: String,
                         fsdHostId: HostId,
                         route: UID,
                         essentialsOnly: Boolean,
                         presentableName: String?): SharedFsdInstance.InstanceId {
        // A fresh random id is used on every call, so serving the same workspace twice yields two
        // independent instances.
        val instance = SharedFsdInstance.InstanceId(UID.random())
        val fsdParameters = SharedFsdInstance.FsdParameters(workspaceHost = workspaceHost,
                                                            workspaceSecret = workspaceSecret,
                                                            workspacePort = workspacePort,
                                                            fsdHostId = fsdHostId,
                                                            route = route,
                                                            essentialsOnly = essentialsOnly,
                                                            presentableName = presentableName)
        // A failed send means the command channel is closed, so it is reported as an error instead
        // of returning an id the daemon will never see.
        commands.trySend(FsdCommand.Start(fsdParameters, instance)).exceptionOrNull()?.let {
          throw RuntimeException("Supervisor coroutine has finished", it)
        }
        return instance
      }

      override fun stopServing(instance: SharedFsdInstance.InstanceId) {
        // The send result is ignored, so a stop after shutdown is silently dropped.
        commands.trySend(FsdCommand.Stop(instance))
      }

    }
    // The inner scope makes any coroutines body launches finish before the channel is closed.
    coroutineScope {
      body(rustFsd)
    }.also {
      log.debug { "SharedFdsInstance is shutting down" }
    }
  }
}
