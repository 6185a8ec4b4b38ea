/*
 * Reads the desktop's light or dark color scheme from the freedesktop desktop portal over the
 * D-Bus session bus and reports it to a ThemeCallback. setListenerAndTheme first subscribes to
 * SettingChanged signals so that later changes reach the callback. It then reads the current
 * color-scheme once. Both paths unwrap the returned Variant to a UInt32 and map it to a Boolean
 * through the same isDark helpers.
 */
package com.jetbrains.toolbox.theme.linux

import com.jetbrains.toolbox.interop.ThemeCallback
import com.jetbrains.toolbox.theme.linux.ISettings.SettingChanged
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBusSigHandler
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger

class LinuxSystemThemeWrapper {

  /**
   * Builds a new session-bus connection on every call, so the signal subscription and the one-time
   * read each use their own connection.
   */
  private fun getSessionBus(): DBusConnection {
    return DBusConnectionBuilder.forSessionBus().build()
  }

  /**
   * Unwraps nested Variants recursively until it finds a UInt32; for example,
   * Variant(Variant(UInt32(1))) yields UInt32(1), and any other payload yields null.
   */
  private fun unpackUInt32(variant: Variant<*>): UInt32? = when (val value = variant.value) {
    is UInt32 -> value
    is Variant<*> -> unpackUInt32(value)
    else -> null
  }

  /**
   * Only 1 maps to dark; 2, 0 and any other number map to light.
   */
  private fun isDark(scheme: UInt32): Boolean =
    when (scheme.toInt()) {
      1 -> true
      2 -> false
      0 -> {
        Logger.debug("The system reports there is no preference for color-scheme, treating it as isDark=false")
        false
      }
      else -> {
        Logger.debug("Unknown UInt32 for color-scheme (${scheme}), treating it as isDark=false")
        false
      }
    }

  /**
   * Null means that no UInt32 could be unpacked, and callers treat that as an unknown theme rather
   * than as light.
   */
  private fun isDark(variant: Variant<*>): Boolean? =
    unpackUInt32(variant)
      ?.let(::isDark)
      ?: run {
        Logger.warn("Can't unpack UInt32 for ${variant}")
        null
      }

  private fun getCurrentSystemThemeIsDark(): Boolean? {
    val remoteObject = getSessionBus().getRemoteObject(
      "org.freedesktop.portal.Desktop",
      "/org/freedesktop/portal/desktop",
      ISettings::class.java
    )
    // A non-UInt32 payload makes this return null, while a D-Bus failure throws to the caller.
    return remoteObject
      .Read("org.freedesktop.appearance", "color-scheme")
      .let(::isDark)
  }

  /**
   * A failure to register the listener is only logged, so the result reflects the initial read
   * alone: true when a scheme was read and delivered, false otherwise.
   */
  fun setListenerAndTheme(callback: ThemeCallback): Boolean {
    try {
      val colorSchemeHandler = DBusSigHandler<SettingChanged> {
        Logger.debug("Received signal: $it")
        // The handler receives every SettingChanged signal, so it acts only on the appearance
        // color-scheme key.
        if (it.namespace == "org.freedesktop.appearance" && it.key == "color-scheme") {
          val isDark = isDark(it.value)
          if (isDark == null) {
            Logger.warn("System theme is unknown, skipping theme setting")
            return@DBusSigHandler
          } else {
            callback.callback(isDark)
            Logger.debug("System theme set to isDark=$isDark")
          }
        }
      }
      getSessionBus().addSigHandler(SettingChanged::class.java, colorSchemeHandler)
      Logger.debug("System theme listener set")
    } catch (t: Throwable) {
      Logger.warn(t, "Failed to set system theme listener, so system theme changes won't be applied in runtime (please report it if you believe it should work): ${t.message}")
    }
    try {
      val isDark = getCurrentSystemThemeIsDark()
      if (isDark == null) {
        Logger.warn("Current system theme is unknown, skipping theme setting, marking system theme as unsupported")
        return false
      }
      callback.callback(isDark)
      Logger.debug("Current system theme set to isDark=$isDark")
      return true
    } catch (t: Throwable) {
      Logger.warn(t, "Failed to set current system theme, marking system theme as unsupported: ${t.message}")
      return false
    }
  }
}
