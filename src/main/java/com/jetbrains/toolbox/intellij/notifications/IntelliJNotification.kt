/*
 * Describes one IDE notification: its target tool, the API path, the payload sent and how the
 * reply is handled.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.tools.model.ToolInstance

interface IntelliJNotification {
  val toolInstance: ToolInstance
  val apiPath: String

  fun toApiNotification(): IntelliJApiNotification
  fun handle(response: IntelliJNotificationApiResponse)
}
