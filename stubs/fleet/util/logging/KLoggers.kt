// Stand-in (replacement) for the platform's logging, over java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

class KLogger(private val logger: Logger) {
  val isInfoEnabled: Boolean get() = logger.isLoggable(Level.INFO)
  fun info(message: String) = logger.info(message)
  fun info(message: () -> String) = logger.info(message)
  fun debug(message: () -> String) = logger.fine(message)
  fun error(message: () -> String) = logger.severe(message)
}

object KLoggers {
  fun logger(owner: KClass<*>): KLogger = KLogger(Logger.getLogger(owner.qualifiedName))
}
