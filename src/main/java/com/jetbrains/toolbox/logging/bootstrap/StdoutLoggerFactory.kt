/*
 * Hands out a new stdout logger for each requested name, with no caching.
 */
package com.jetbrains.toolbox.logging.bootstrap

import org.slf4j.ILoggerFactory
import org.slf4j.Logger

class StdoutLoggerFactory : ILoggerFactory {
  override fun getLogger(name: String): Logger? = StdoutLogger(name)
}
