/*
 * Adapts the kernel's KLogger factory to SLF4J: each overload resolves an SLF4J logger by class or
 * by name, then wraps it in JVMLogger and KLogger, and loggingContext reads and writes SLF4J's
 * MDC.
 */
package com.jetbrains.toolbox.rhizome

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggerFactory
import kotlin.reflect.KClass

class Slf4jKLoggerFactory : KLoggerFactory {
  override fun logger(owner: KClass<*>): KLogger {
    return defaultLogger(owner)
  }

  /**
   * Uses the runtime class of owner, so a subclass instance gets a logger for the subclass.
   */
  fun logger(owner: Any): KLogger {
    return defaultLogger(owner::class)
  }

  fun logger(name: String): KLogger {
    return defaultLogger(name)
  }

  private fun defaultLogger(name: String): KLogger {
    return KLogger(JVMLogger(org.slf4j.LoggerFactory.getLogger(name)))
  }

  private fun defaultLogger(clazz: KClass<*>): KLogger {
    return defaultLogger(clazz.java)
  }

  private fun defaultLogger(clazz: Class<*>): KLogger {
    return KLogger(JVMLogger(org.slf4j.LoggerFactory.getLogger(clazz)))
  }

  override var loggingContext: Map<String, String>?
    get() = org.slf4j.MDC.getCopyOfContextMap()
    set(map) {
      // A null context empties the MDC instead of installing a map.
      if (map == null) {
        org.slf4j.MDC.clear()
      }
      else {
        org.slf4j.MDC.setContextMap(map)
      }
    }
}
