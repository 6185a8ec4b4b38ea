package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.protocolhandler.JetBrainsProtocolHandler
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import com.jetbrains.toolbox.settings.StorageManagerImpl
import java.lang.reflect.Proxy
import java.nio.file.Path
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** G5: `jetbrains://gateway/disable|enable` switch remote development off and on in the settings. */
class RemoteDevLinkTest {
  @Test
  fun `gateway links switch remote development`(@TempDir dir: Path) = runBlocking {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val data = dir.toOkioPath()
    val keychain = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Keychain::class.java)) { _, m, _ -> error("unused: ${m.name}") } as Keychain
    val settingsManager = SettingsManagerImpl(
      SettingsStorage(data / ".settings.json", FileSystem.SYSTEM),
      StorageManagerImpl(data / ".storage.json", false, false, FileSystem.SYSTEM, scope),
      keychain,
      scope,
    )
    val handler = JetBrainsProtocolHandler(listOf(GatewayEnableProtocolHandler(settingsManager)))

    handler.handle("jetbrains://gateway/disable")
    assertFalse(settingsManager.settings.value.internal.gateway)
    handler.handle("jetbrains://gateway/enable")
    assertTrue(settingsManager.settings.value.internal.gateway)
    // Joined so that the settings writes are done before the temporary folder is removed.
    scope.coroutineContext.job.cancelAndJoin()
  }
}
