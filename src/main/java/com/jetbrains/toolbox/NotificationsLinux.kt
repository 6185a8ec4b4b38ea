/*
 * Routes each message either into the app or to the desktop notification server over D-Bus,
 * depending on whether the app window has focus. Info messages carry the Toolbox icon path, and
 * error messages carry the icon name "error". Each desktop notification passes the id of the one
 * before it, so a new one replaces the last instead of stacking. Any failure in the D-Bus path is
 * logged and the message is dropped.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger

class NotificationsLinux(
    private val uiGlobalState: UIGlobalState,
    private val osIntegrationManagerLinux: OSIntegrationManagerLinux,
    private val windowManager: WindowManager,
) : Notifications {

    /**
     * Zero asks the server not to replace any existing notification. After a notification is
     * shown, this holds the id the server assigned to it.
     */
    private var myPreviousNotificationId = UInt32(0)

    override suspend fun showInfoMessage(message: String) {
        showNotification(message, osIntegrationManagerLinux.linuxToolboxIcon.toString())
    }

    override suspend fun showErrorMessage(message: String) {
        showNotification(message, "error")
    }

    private suspend fun showNotification(message: String, icon: String) {
        Logger.info("Show notification '${message}' (inApp=${windowManager.isWindowFocused().value})")

        if (windowManager.isWindowFocused().value) {
            uiGlobalState.processEvent(UIEvent.InAppNotification(message))
        } else {
            showNotification("JetBrains Toolbox", icon, message)
        }
    }

    /**
     * Opens a new connection to the per-user session bus on every call.
     */
    private fun getSessionBus(): DBusConnection = DBusConnectionBuilder.forSessionBus().build()

    /**
     * Notify takes these arguments in order: app name, id to replace, icon, summary, body,
     * actions, hints and expiry in milliseconds. The title fills both the app name and the
     * summary, and the notification expires after 5000 ms.
     */
    private fun showNotification(title: String, icon: String, message: String) {
        try {
            // Get a reference to the notification server.
            val notify =
                getSessionBus().getRemoteObject(
                    "org.freedesktop.Notifications",
                    "/org/freedesktop/Notifications",
                    INotifications::class.java
                )

            // Send the message.
            val id =
                notify.Notify(
                    title,
                    myPreviousNotificationId,
                    icon,
                    title,
                    message,
                    emptyList(),
                    mapOf("desktop-entry" to Variant("jetbrains-toolbox.desktop")),
                    5000
                )
            // Remembered so the next notification replaces this one.
            myPreviousNotificationId = id
        } catch (e: Exception) {
            // A missing session bus or notification server ends up here, so the caller never sees
            // the failure.
            Logger.warn(e, "Failed to show notification '${title}' ('${message}'), skipping")
        }
    }
}
