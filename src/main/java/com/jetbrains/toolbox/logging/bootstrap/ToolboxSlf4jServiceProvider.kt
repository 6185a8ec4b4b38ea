/*
 * Lets SLF4J start with stdout logging and switch to a provider installed later; every getter
 * rereads the shared delegate, but loggers made earlier stay stdout ones.
 */
package com.jetbrains.toolbox.logging.bootstrap

import org.slf4j.ILoggerFactory
import org.slf4j.IMarkerFactory
import org.slf4j.helpers.NOPMDCAdapter
import org.slf4j.spi.MDCAdapter
import org.slf4j.spi.SLF4JServiceProvider

// Forwards to the delegate once it is set; until then falls back to stdout logging and a no-op MDC.
class ToolboxSlf4jServiceProvider : SLF4JServiceProvider {
  /**
   * Builds a new stdout factory on each call until a delegate exists.
   */
  override fun getLoggerFactory(): ILoggerFactory? = delegate?.loggerFactory ?: StdoutLoggerFactory()
  override fun getMarkerFactory(): IMarkerFactory? = delegate?.markerFactory
  override fun getMDCAdapter(): MDCAdapter? = delegate?.mdcAdapter ?: NOPMDCAdapter()
  override fun getRequestedApiVersion(): String? = delegate?.requestedApiVersion ?: DEFAULT_SLF4J_API_VERSION
  override fun initialize() {
    delegate?.initialize()
  }

  companion object {
    var delegate: SLF4JServiceProvider? = null

    /**
     * Uses the SLF4J API package's manifest version if present, else a fixed fallback.
     */
    val DEFAULT_SLF4J_API_VERSION: String = SLF4JServiceProvider::class.java.`package`?.implementationVersion ?: "2.0.0"

    fun initializeWithDelegate(newDelegate: SLF4JServiceProvider) {
      delegate = newDelegate
      delegate?.initialize()
    }
  }
}
