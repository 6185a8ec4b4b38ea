/*
 * Runs desktop integration against a private D-Bus session daemon started once for the class. The
 * test itself exports the freedesktop Notifications and portal Settings objects. The code under
 * test talks to those objects over the same bus, so notification calls arrive as recorded
 * arguments and theme changes are driven by emitted signals. The PER_CLASS lifecycle lets the
 * daemon and the server connection live in instance fields.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.dotDesktopFiles.DotDesktopAccessorImpl
import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.theme.ThemeManagerImpl
import com.jetbrains.toolbox.theme.linux.ISettings
import java.io.File
import java.lang.reflect.Proxy
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toPath
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Notifications and the system theme, over a private session bus (`dbus-daemon --session`) with stand-in servers. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DesktopDbusTest {
  private lateinit var daemon: Process
  private lateinit var server: DBusConnection

  /**
   * Builds an interface instance whose every method call is answered by onCall with the method's
   * name, ignoring arguments.
   */
  private inline fun <reified T> proxy(crossinline onCall: (String) -> Any?): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, _ -> onCall(m.name) } as T

  @BeforeAll
  fun bus() {
    // --print-address=1 writes the bus address to stdout, so the first line read is that address.
    // --nofork keeps the daemon as this child process, so destroy() stops it.
    daemon = ProcessBuilder("dbus-daemon", "--session", "--nofork", "--print-address=1").start()
    System.setProperty("DBUS_SESSION_BUS_ADDRESS", daemon.inputStream.bufferedReader().readLine())
    // withShared(false) gives the test a connection of its own, apart from any shared connection.
    server = DBusConnectionBuilder.forSessionBus().withShared(false).build()
  }

  @AfterAll
  fun stop() {
    if (::server.isInitialized) server.close()
    if (::daemon.isInitialized) daemon.destroy()
    System.clearProperty("DBUS_SESSION_BUS_ADDRESS")
  }

  @Test
  fun `a notification goes to the desktop only when the window is unfocused, replacing the last one`() = runBlocking {
    val calls = mutableListOf<List<Any>>()
    // The recording server returns 7 plus the number of calls so far, so the first notification
    // gets id 8 and the second gets 9.
    server.requestBusName("org.freedesktop.Notifications")
    server.exportObject(object : INotifications {
      override fun Notify(appName: String, replacesId: UInt32, appIcon: String, summary: String, body: String,
                          actions: List<String>, hints: Map<String, Variant<*>>, expireTimeout: Int): UInt32 {
        calls += listOf(appName, replacesId.toInt(), appIcon, body, hints["desktop-entry"]!!.value, expireTimeout)
        return UInt32(7L + calls.size)
      }
      override fun getObjectPath() = "/org/freedesktop/Notifications"
    })
    val focused = MutableStateFlow(false)
    val fs = FileSystem.SYSTEM
    val env = object : ShellEnvironment {
      override val path = emptyList<okio.Path>()
      override fun findExecutable(name: String) = null
      override fun get(name: String): String? = null
    }
    val linux = OSIntegrationManagerLinux(fs, CommandLine(emptyArray()), CoroutineScope(Dispatchers.IO), "/tmp/log".toPath(), env, DotDesktopAccessorImpl(fs) {}, {}, {})
    // Every WindowManager call on the proxy returns the focused flow.
    val notifications = NotificationsLinux(UIGlobalStateManager(), linux, proxy<WindowManager> { focused })

    notifications.showErrorMessage("Download failed")
    notifications.showInfoMessage("Installed")
    focused.value = true
    // Focus is now true, so this message is expected not to reach the desktop.
    notifications.showInfoMessage("Not on the desktop")

    // The error uses the "error" icon and replaces id 0. The info message uses the Toolbox icon
    // and replaces 8, the id returned for the error. The third message is absent, and both
    // recorded ones expire after 5000 ms.
    assertEquals<List<List<Any>>>(listOf(
      listOf("JetBrains Toolbox", 0, "error", "Download failed", "jetbrains-toolbox.desktop", 5000),
      listOf("JetBrains Toolbox", 8, linux.linuxToolboxIcon.toString(), "Installed", "jetbrains-toolbox.desktop", 5000),
    ), calls)
  }

  @Test
  fun `the System theme follows the portal's color scheme and its changes`() = runBlocking {
    server.requestBusName("org.freedesktop.portal.Desktop")
    server.exportObject(object : ISettings {
      // Read returns the value wrapped in two variants, and any other key throws. In the
      // freedesktop appearance setting, 1 means prefer dark and 2 means prefer light.
      override fun Read(namespace: String, key: String): Variant<*> =
        if (namespace == "org.freedesktop.appearance" && key == "color-scheme") Variant(Variant(UInt32(1))) else error(key)
      override fun getObjectPath() = "/org/freedesktop/portal/desktop"
    })
    val settings = object : SettingsManager {
      override val settings = MutableStateFlow(SelfSettings().let { it.copy(ui = it.ui.copy(theme = Theme.System)) })
      override fun updateSettings(transform: (SelfSettings) -> SelfSettings) = settings.update(transform)
      override var proxyPassword = ""
      override var apiKeyHeaderValue = ""
    }
    val theme = ThemeManagerImpl(settings, CoroutineScope(Dispatchers.IO))
    assertTrue(theme.isSystemThemeSupported)
    // Dark is expected right after construction.
    assertTrue(theme.isDarkTheme.value)

    // The signal switches the scheme to 2. isDarkTheme must turn false within 5 s, while the
    // stored theme choice stays System.
    server.sendMessage(ISettings.SettingChanged("/org/freedesktop/portal/desktop", "org.freedesktop.appearance", "color-scheme", Variant(UInt32(2))))
    withTimeout(5000) { theme.isDarkTheme.first { !it } }
    assertEquals(Theme.System, settings.settings.value.ui.theme)
  }
}
