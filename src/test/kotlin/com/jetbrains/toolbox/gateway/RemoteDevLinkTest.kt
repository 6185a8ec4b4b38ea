/*
 * Exercises the gateway link that turns remote development off and on, against real settings
 * storage in a temporary folder, and then a full container start from a settings file with remote
 * development off. The first test sends links through JetBrainsProtocolHandler to
 * GatewayEnableProtocolHandler and reads the flag back from SettingsManagerImpl's settings flow.
 * The second writes the settings JSON before ToolboxContainerCreator starts. Afterwards it has to
 * restore the system properties and shut the container down, because both are process-wide.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.StandardPathsBase
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.entry.ToolboxContainerCreator
import com.jetbrains.toolbox.jbclient.JBClientManager
import com.jetbrains.toolbox.protocolhandler.JetBrainsProtocolHandler
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import com.jetbrains.toolbox.settings.StorageManagerImpl
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** `jetbrains://gateway/disable|enable` switch remote development off and on in the settings. */
class RemoteDevLinkTest {
  @Test
  fun `gateway links switch remote development`(@TempDir dir: Path) = runBlocking {
    // With SupervisorJob, one failed settings write does not cancel the other jobs; the scope is
    // cancelled and joined at the end.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val data = dir.toOkioPath()
    // Every keychain call throws with the method's name, so the test fails loudly if settings
    // handling ever reaches the keychain.
    val keychain = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Keychain::class.java)) { _, m, _ -> error("unused: ${m.name}") } as Keychain
    val settingsManager = SettingsManagerImpl(
      SettingsStorage(data / ".settings.json", FileSystem.SYSTEM),
      StorageManagerImpl(data / ".storage.json", false, false, FileSystem.SYSTEM, scope),
      keychain,
      scope,
    )
    val handler = JetBrainsProtocolHandler(listOf(GatewayEnableProtocolHandler(settingsManager)))

    // The assertions read settings.value directly after handle returns, so handle must have
    // updated the flow by then.
    handler.handle("jetbrains://gateway/disable")
    assertFalse(settingsManager.settings.value.internal.gateway)
    handler.handle("jetbrains://gateway/enable")
    assertTrue(settingsManager.settings.value.internal.gateway)
    // Joined so that the settings writes are done before the temporary folder is removed.
    scope.coroutineContext.job.cancelAndJoin()
  }

  /** The next start after `gateway/disable` builds its container without the remote-development modules. */
  @Test
  fun `a start with remote development off gets the thin-client manager`(@TempDir dir: Path) {
    // Preferences, user.home and the app-data path are process-wide, so they point into temporary
    // folders here; the finally block restores user.home and clears the app-data path.
    System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString())
    val oldHome = System.setProperty("user.home", dir.toString())
    System.setProperty("toolbox.appData.path", dir.resolve("data").toString())
    val paths = object : StandardPathsBase("Toolbox-Test") {}
    val settings = paths.toolboxDataLocation / ".settings.json"
    FileSystem.SYSTEM.createDirectories(paths.toolboxDataLocation)
    // The file must exist before createFullToolboxContainer runs, so that the container starts
    // with gateway set to false.
    FileSystem.SYSTEM.write(settings) { writeUtf8("""{"internal":{"gateway":false}}""") }
    // The bootstrap module supplies the paths, the settings file under the qualifier settings, and
    // the real file system.
    val bootstrap = module { single<WellKnownPaths> { paths }; single<okio.Path>(named("settings")) { settings }; single<FileSystem> { FileSystem.SYSTEM } }
    val koin = ToolboxContainerCreator.createFullToolboxContainer(bootstrap, CommandLine(arrayOf("toolbox")), javaClass.classLoader, emptyList(), false)
    try {
      assertNotNull(koin.get<JBClientManager>())
    } finally {
      // The raw scope is cancelled and joined within 60 seconds before Koin is stopped, so the
      // container's coroutines are finished before the temporary folder is removed.
      runBlocking { withTimeout(60.seconds) { koin.get<CoroutineScope>(named("raw")).coroutineContext.job.cancelAndJoin() } }
      stopKoin()
      koin.close() // the modules' singles are shared by every container made from them (the web server among them)
      System.setProperty("user.home", oldHome)
      System.clearProperty("toolbox.appData.path")
    }
  }
}
