/*
 * Notification kinds; ToolNotification defaults to UNKNOWN when none is given.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
enum class ToolNotificationKind {
  UNKNOWN,
  STOP_WORKING,
}
