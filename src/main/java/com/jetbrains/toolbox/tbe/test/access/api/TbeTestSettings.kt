/*
 * Reads test-access settings from system properties or environment variables on every access.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import com.jetbrains.toolbox.BuildNumber

/**
 * True only for a case-insensitive "true"; unset gives false.
 */
fun isTbeTestAccessEnabled() = TbeTestConstants.TBE_TEST_ACCESS_ENABLE_VARIABLE_NAME
  .systemValue
  .toBoolean()

/**
 * Throws NumberFormatException if the setting is not an integer.
 */
val embeddedServerPort get() = (TbeTestConstants.EMBEDDED_WEB_SERVER_PORT_VARIABLE_NAME
  .systemValue
  ?: TbeTestConstants.EMBEDDED_WEBSERVER_DEFAULT_PORT
    .value)
  .toInt()

val forcedDownloadableAgentBinaryVersion get() = TbeTestConstants
  .FORCED_DOWNLOADABLE_AGENT_BINARY_VERSION_VARIABLE_NAME
  .systemValue
  ?.let { version ->
    if (version.isNotEmpty()) {
      BuildNumber(version)
    } else {
      BuildNumber.ZERO
    }
  } ?: BuildNumber.ZERO
