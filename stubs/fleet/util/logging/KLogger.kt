// Stand-in for fleet.util.logging (not served by any registry here): the kernel's logger, made by the
// KLoggerFactory found through ServiceLoader, else written to java.util.logging.
package fleet.util.logging

import java.util.ServiceLoader
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

/** What a logger writes to. */
interface BaseLogger {
  fun info(message: String)
  fun warn(t: Throwable?, message: String)
  fun error(t: Throwable?, message: String)
}

class KLogger(private val impl: BaseLogger) {
  fun info(message: String) = impl.info(message)
  fun warn(t: Throwable?, message: String) = impl.warn(t, message)
  fun error(t: Throwable?, message: String) = impl.error(t, message)
}

interface KLoggerFactory {
  fun logger(owner: KClass<*>): KLogger
  var loggingContext: Map<String, String>?
}

object KLoggers {
  private val factory: KLoggerFactory? by lazy { ServiceLoader.load(KLoggerFactory::class.java).firstOrNull() }

  fun logger(owner: KClass<*>): KLogger = factory?.logger(owner) ?: KLogger(object : BaseLogger {
    private val jul = Logger.getLogger(owner.java.name)
    override fun info(message: String) = jul.info(message)
    override fun warn(t: Throwable?, message: String) = jul.log(Level.WARNING, message, t)
    override fun error(t: Throwable?, message: String) = jul.log(Level.SEVERE, message, t)
  })
}
