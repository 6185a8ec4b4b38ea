/*
 * Writes plain info messages to stdout and warnings and errors to stderr, each tagged with the
 * logger name.
 */
package com.jetbrains.toolbox.logging.bootstrap

import org.slf4j.Logger
import org.slf4j.helpers.NOPLogger

/**
 * Calls not overridden, such as debug or the formatted variants, go to the no-op logger and print
 * nothing.
 */
class StdoutLogger(private val name: String) : Logger by NOPLogger.NOP_LOGGER {

  override fun getName(): String = name

  override fun info(msg: String?) {
    println("Early logger INFO [$name]: $msg")
  }

  override fun error(msg: String?) {
    System.err.println("Early logger ERROR [$name]: $msg")
  }

  override fun warn(msg: String?) {
    System.err.println("Early logger WARN [$name]: $msg")
  }

  override fun isInfoEnabled(): Boolean = true

  override fun isWarnEnabled(): Boolean = true

  override fun isErrorEnabled(): Boolean = true
}
