/*
 * Names test-access settings and a default port, resolvable at run time.
 */
package com.jetbrains.toolbox.tbe.test.access.api

enum class TbeTestConstants(val value: String) {
  TBE_TEST_ACCESS_ENABLE_VARIABLE_NAME(value = "ENABLE_TBE_TEST_ACCESS"),
  EMBEDDED_WEB_SERVER_PORT_VARIABLE_NAME(value = "EMBEDDED_WEBSERVER_PORT"),
  FORCED_DOWNLOADABLE_AGENT_BINARY_VERSION_VARIABLE_NAME(
    value = "FORCED_DOWNLOADABLE_AGENT_BINARY_VERSION"
  ),
  EMBEDDED_WEBSERVER_DEFAULT_PORT(value = "52829"),
  STATISTICS_SERVER_SEND_ENDPOINT_VARIABLE_NAME(value = "STATISTICS_SERVER_SEND_ENDPOINT");

  /**
   * Reads the JVM system property named by value, then the environment variable of that name; null
   * if neither exists.
   */
  val systemValue: String?
    get() {
      return System.getProperty(value) ?: System.getenv(value)
    }
}
