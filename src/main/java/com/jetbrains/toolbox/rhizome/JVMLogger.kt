package com.jetbrains.toolbox.rhizome

import fleet.util.logging.BaseLogger

/** The kernel's log lines, written to an slf4j logger. */
class JVMLogger(private val logger: org.slf4j.Logger) : BaseLogger {
  override fun info(message: String) = logger.info(message)
  override fun warn(t: Throwable?, message: String) = logger.warn(message, t)
  override fun error(t: Throwable?, message: String) = logger.error(message, t)
}
