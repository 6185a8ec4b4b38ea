/*
 * Single entry point for delivering an IntelliJNotification to its IDE.
 */
package com.jetbrains.toolbox.intellij.notifications

interface IntelliJNotifier {
  suspend fun showNotification(notification: IntelliJNotification)
}
