/*
 * Builds a JetBrainsProtocolHandler around InternalModeProtocolHandler alone, backed by a real
 * SettingsManagerImpl whose settings and storage files sit in a JUnit temporary directory.
 * Collaborators the links should not touch are proxies that throw on any call, and Notifications
 * records only the texts of showInfoMessage. The test sends the enable link and then the disable
 * link, checks the internal flag after each, and checks that the two info messages arrive in
 * order.
 */
package com.jetbrains.toolbox.protocolhandler

import com.jetbrains.toolbox.AppRestartInhibitorImpl
import com.jetbrains.toolbox.ExitTriggerImpl
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import com.jetbrains.toolbox.settings.StorageManagerImpl
import java.lang.reflect.Proxy
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** `jetbrains://toolbox/internal/enable|disable` switch internal mode in the settings and tell the user. */
class InternalModeLinkTest {
  /**
   * Proxy for interface T that passes every call to onCall. By default any call throws with the
   * method's name, so a test fails if it uses a dependency it was not meant to.
   */
  private inline fun <reified T> unused(crossinline onCall: (String, Array<Any?>?) -> Any? = { name, _ -> error("unused: $name") }): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, args -> onCall(m.name, args) } as T

  @Test
  fun `internal mode links switch the setting`(@TempDir dir: Path) = runBlocking {
    // Scope for settings storage and i18n, cancelled at the end of the test.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val data = dir.toOkioPath()
    val settingsManager = SettingsManagerImpl(
      SettingsStorage(data / ".settings.json", FileSystem.SYSTEM),
      StorageManagerImpl(data / ".storage.json", false, false, FileSystem.SYSTEM, scope),
      unused<Keychain>(),
      scope,
    )
    val shown = mutableListOf<String>()
    // Records the first argument of showInfoMessage and returns Unit for every call, so other
    // notification methods do not fail.
    val notifications = unused<Notifications> { name, args -> if (name == "showInfoMessage") shown += args!![0] as String; Unit }
    val handler = JetBrainsProtocolHandler(listOf(InternalModeProtocolHandler(
      settingsManager, notifications, I18nManagerImpl(settingsManager, scope), ExitTriggerImpl(scope), AppRestartInhibitorImpl(), unused<OSIntegrationManager>(),
    )))

    handler.handle("jetbrains://toolbox/internal/enable")
    // The flag is read right after handle returns, so the setting must already be updated when
    // handle completes.
    assertTrue(settingsManager.settings.value.internal.enabled)
    handler.handle("jetbrains://toolbox/internal/disable")
    assertFalse(settingsManager.settings.value.internal.enabled)
    assertEquals(listOf("Internal mode enabled", "Internal mode disabled"), shown)
    scope.cancel()
  }
}
