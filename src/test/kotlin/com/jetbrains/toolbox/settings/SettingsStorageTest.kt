/*
 * Covers the settings and storage files. SettingsStorage creates a missing file, saves, reads back
 * and falls back to defaults when the content cannot be parsed. The settings Koin module is
 * started twice on the same files to show that storage, application state and locked settings
 * persist and merge. A background file watcher picks up edits made while the program is running.
 * Each test works in its own temporary directory; the tests that use coroutines cancel their scope
 * at the end so no writer outlives the test.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.io.fileWatcherModule
import java.lang.reflect.Proxy
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/** `.settings.json` is made on first read, written, read back, and a broken file falls back to defaults with a backup; storage, app state and locked settings through the settings module. */
class SettingsStorageTest {
  @Test
  fun `settings are created, saved and read back`(@TempDir dir: Path) {
    // The file sits in a "data" folder that does not exist yet, so the first read must also create
    // its parent directories.
    val file = dir.toOkioPath() / "data" / ".settings.json"
    val storage = SettingsStorage(file, FileSystem.SYSTEM)

    // With defaults only, the created file holds just an empty JSON object, so default values are
    // not written out.
    val defaults = storage.readSettings(createFileIfMissingOrEmpty = true)
    assertEquals("{}", FileSystem.SYSTEM.read(file) { readUtf8() })

    storage.saveSettings(defaults.copy(internal = defaults.internal.copy(enabled = true)))
    // A new SettingsStorage is used so the value comes from the file on disk and not from anything
    // held by the first instance.
    assertTrue(SettingsStorage(file, FileSystem.SYSTEM).readSettings().internal.enabled)
  }

  @Test
  fun `a broken file gives defaults and is kept as a backup`(@TempDir dir: Path) {
    val file = dir.toOkioPath() / ".settings.json"
    FileSystem.SYSTEM.write(file) { writeUtf8("not json") }

    // Content that cannot be parsed gives exactly the SelfSettings() defaults, and the original
    // bytes are copied to the same name with a trailing "~".
    assertEquals(SelfSettings(), SettingsStorage(file, FileSystem.SYSTEM).readSettings())
    assertEquals("not json", FileSystem.SYSTEM.read(dir.toOkioPath() / ".settings.json~") { readUtf8() })
  }

  @Test
  fun `the settings module keeps storage and app state on disk and merges locked settings`(@TempDir dir: Path) = runBlocking {
    val data = dir.toOkioPath()
    // Each contributor publishes a fixed list of locked settings.
    fun contributor(vararg locked: LockedSetting) = object : LockedSettingsContributor { override val lockedSettings = MutableStateFlow(locked.toList()) }
    // Each call builds a separate Koin container rather than a global one, so two containers can
    // be started one after the other on the same files.
    fun start(scope: CoroutineScope) = koinApplication {
      modules(settingsModule, module {
        single(named("settings")) { data / ".settings.json" }
        single(named("storage")) { data / ".storage.json" }
        single(named("applicationState")) { data / ".appState.json" }
        single { FileSystem.SYSTEM }
        single { scope }
        // The Keychain proxy throws on any call.
        single { Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Keychain::class.java)) { _, _, _ -> error("unused") } as Keychain }
        // The two contributors overlap on SendStatistics; the provider's value is expected to be
        // the set of both distinct entries, so the duplicate appears only once.
        single<LockedSettingsContributor>(named("a")) { contributor(LockedSetting.SendStatistics) }
        single<LockedSettingsContributor>(named("b")) { contributor(LockedSetting.SendStatistics, LockedSetting.InstallUpdatesAutomatically) }
      })
    }.koin
    // Writes to disk happen in the background, so this polls every 20 ms for up to 5 s until the
    // file exists and contains the text.
    suspend fun waitFor(file: String, text: String) = withTimeout(5000) {
      while (!FileSystem.SYSTEM.exists(data / file) || text !in FileSystem.SYSTEM.read(data / file) { readUtf8() }) delay(20)
    }

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val first = start(scope)
    first.get<StorageManager>().storage.update { it.copy(displayAvailableTools = false) }
    first.get<ApplicationStateManager>().updateState { it.copy(navigationStacks = mapOf("main" to emptyList())) }
    // The expected text includes a space after the colon, so this check depends on the formatting
    // used when the JSON is written.
    waitFor(".storage.json", "\"displayAvailableTools\": false")
    waitFor(".appState.json", "\"main\"")
    assertEquals(setOf(LockedSetting.SendStatistics, LockedSetting.InstallUpdatesAutomatically), first.get<LockedSettingsProvider>().lockedSettings.value)
    // The first container's scope is cancelled before the second one reads the files.
    scope.cancel()

    // A fresh container on a new scope must load the values the first one saved.
    val again = start(CoroutineScope(Dispatchers.IO))
    assertFalse(again.get<StorageManager>().storage.value.displayAvailableTools)
    assertEquals(setOf("main"), again.get<ApplicationStateManager>().state.value.navigationStacks.keys)
  }

  @Test
  fun `an edit of the file while the program runs is taken`(@TempDir dir: Path) = runBlocking {
    val file = dir.toOkioPath() / ".settings.json"
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val koin = koinApplication {
      modules(settingsModule, fileWatcherModule, module {
        single(named("settings")) { file }
        single(named("storage")) { dir.toOkioPath() / ".storage.json" }
        single { FileSystem.SYSTEM }
        single { scope }
        single { Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Keychain::class.java)) { _, _, _ -> error("unused") } as Keychain }
      })
    }.koin
    val settings = koin.get<SettingsManager>().settings
    // The watch starts in the background and the start's own save may come after an edit: edit until taken.
    withTimeout(10000) {
      // The full file is rewritten every 300 ms until the settings flow reports the new log level,
      // for up to 10 s.
      while (settings.value.advanced.logLevel != "debug") { FileSystem.SYSTEM.write(file) { writeUtf8("""{"advanced": {"log_level": "debug"}}""") }; delay(300) }
    }
    scope.cancel()
    koin.close() // the module's singles are shared by every container made from it
  }
}
