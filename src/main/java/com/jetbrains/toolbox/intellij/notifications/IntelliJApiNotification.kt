/*
 * Serializable record pairing an IDE build number and version string with an optional notification
 * payload.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.Serializable

@Serializable
data class IntelliJApiNotification(
  private val build: BuildNumber,
  private val version: String,
  private val payload: NotificationPayload? = null,
)
