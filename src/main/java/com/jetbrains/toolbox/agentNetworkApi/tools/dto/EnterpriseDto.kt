/*
 * Kotlinx-serializable enterprise payload whose optional notification holds an expiry flag, a
 * deadline instant and a description.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseDto(
  val notification: Notification?,
) {
  @Serializable
  data class Notification(
    val isExpired: Boolean,
    val deadline: Instant, // iso8601 format
    val description: String,
  )
}
