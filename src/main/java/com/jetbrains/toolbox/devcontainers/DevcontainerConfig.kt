/*
 * Serializable config with optional connection parameters that all default to null, so missing
 * keys still decode.
 */
package com.jetbrains.toolbox.devcontainers

import kotlinx.serialization.Serializable

@Serializable
data class DevcontainerConfig(val connectionParams: ConnectionParameters? = null) {
  /**
   * Private properties still take part in serialization.
   */
  @Serializable
  data class ConnectionParameters(
    private val type: String? = null,
    val projectPath: String? = null,
    private val deploy: Boolean? = null,
    private val idePath: String? = null,
    val buildNumber: String? = null,
    val productCode: String? = null
  )
}
