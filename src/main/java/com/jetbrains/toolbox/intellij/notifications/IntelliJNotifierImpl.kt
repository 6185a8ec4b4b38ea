/*
 * Delivers a notification only when its tool instance is running, by posting its payload through
 * the response manager to its API path. A null reply ends the call quietly, and any other reply
 * goes to the notification's own handle method.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.tools.ToolRunningStatusChecker

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import org.tinylog.kotlin.Logger

class IntelliJNotifierImpl(
  private val intelliJResponseManager: IntelliJResponseManager,
  private val toolRunningStatusChecker: ToolRunningStatusChecker,
) : IntelliJNotifier {

  override suspend fun showNotification(notification: IntelliJNotification) {
    try {
      if (!toolRunningStatusChecker.isRunning(notification.toolInstance)) return

      val response = intelliJResponseManager.postNotificationToIntelliJServer(
        notification.toolInstance,
        notification.apiPath,
        notification.toApiNotification(),
      ) ?: return

      notification.handle(response)
    }
    catch (ex: Exception) {
      // Throws again if this coroutine was cancelled, so cancellation still spreads and only other
      // failures are logged and swallowed.
      currentCoroutineContext().ensureActive()
      Logger.warn(ex, "Failed to complete IDE notification")
    }
  }
}
