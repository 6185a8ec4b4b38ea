/*
 * Kotlin mirror of the desktop portal's Settings interface, which dbus-java uses to call Read and
 * to deliver SettingChanged signals.
 */
package com.jetbrains.toolbox.theme.linux

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.Variant

/** The desktop portal's settings (org.freedesktop.portal.Settings): read a setting, hear it change. */
@DBusInterfaceName("org.freedesktop.portal.Settings")
interface ISettings : DBusInterface {
  /**
   * Capitalised because dbus-java uses the method name as the D-Bus member name.
   */
  fun Read(namespace: String, key: String): Variant<*>

  class SettingChanged(path: String, val namespace: String, val key: String, val value: Variant<*>) :
    DBusSignal(path, namespace, key, value)
}
