/*
 * Binds the freedesktop notification interface on D-Bus so a dbus-java proxy can call Notify.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/** The desktop notification server (org.freedesktop.Notifications); Notify returns the popup's id. */
@DBusInterfaceName("org.freedesktop.Notifications")
interface INotifications : DBusInterface {
  /**
   * By the freedesktop spec, a replacesId of 0 asks for a new popup, and an expireTimeout of -1
   * leaves the expiry to the server.
   */
  fun Notify(
    appName: String,
    replacesId: UInt32,
    appIcon: String,
    summary: String,
    body: String,
    actions: List<String>,
    hints: Map<String, Variant<*>>,
    expireTimeout: Int,
  ): UInt32
}
