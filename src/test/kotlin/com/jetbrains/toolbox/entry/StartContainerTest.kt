package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.StandardPathsBase
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.tools.ToolProcessStateWorker
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.ui.window.MainWindowManager
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText
import kotlin.time.Duration.Companion.seconds
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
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

/**
 * The container the start builds, on a scratch home, applies the silent-install flags, makes
 * the window's UI and its main window manager, and the application made on it starts its UI.
 * A `--minimize` start, with no window up, keeps running as the main instance.
 */
class StartContainerTest {
  @Test
  fun `the start's container resolves the main window and its UI`(@TempDir dir: Path) {
    // Java's preferences root is fixed at first use and synced by a timer: keep it out of the TempDir.
    System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString())
    val oldHome = System.setProperty("user.home", dir.toString())
    System.setProperty("toolbox.appData.path", dir.resolve("data").toString())
    val paths = object : StandardPathsBase("Toolbox-Test") {}
    val bootstrap = module {
      single<WellKnownPaths> { paths }
      single<okio.Path>(named("settings")) { paths.toolboxDataLocation / ".settings.json" }
      single<FileSystem> { FileSystem.SYSTEM }
    }
    val flags = arrayOf("--eua-version-accepted", "1.0", "--onboarding-finished", "--statistics-allowed", "--auto-update", "true")
    val koin = ToolboxContainerCreator.createFullToolboxContainer(bootstrap, CommandLine(arrayOf("toolbox", *flags)), javaClass.classLoader, emptyList(), false)
    try {
      // The silent-install flags are applied: no welcome page or agreement, statistics and tool updates on.
      assertNull(koin.get<ScreenManager>().initialScreenOrNull(null))
      assertTrue(koin.get<SettingsManager>().settings.value.let { it.statistics.enabled && it.tools.updateAllAutomatically })
      assertNotNull(koin.get<ToolboxUi>())
      assertNotNull(koin.get<MainWindowManager>())
      // Every tool process state that has a worker gets it, Exiting too (a tool's Quit / Force Quit).
      assertNotNull(koin.getAll<ToolProcessStateWorker<*>>().find { it.state == ToolProcessState.Exiting::class })
      // The application made on it starts its UI (the window and tray) once.
      val uiStarted = CompletableDeferred<Unit>()
      ToolboxApplicationImpl(koin) { uiStarted.complete(Unit) }
      runBlocking { withTimeout(10.seconds) { uiStarted.await() } }
    } finally {
      // The container's coroutines (feed, plugins, shell scripts, downloads) write into the home until
      // its scope ends: end them before the TempDir is removed, then close the servers with Koin.
      runBlocking { withTimeout(60.seconds) { koin.get<CoroutineScope>(named("raw")).coroutineContext.job.cancelAndJoin() } }
      stopKoin()
      System.setProperty("user.home", oldHome)
      System.clearProperty("toolbox.appData.path")
    }
  }

  @Test
  fun `a minimized start stays up as the main instance`(@TempDir home: Path) {
    // The web server's port is taken (as by a second home), so its listener thread does not keep the process up.
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { taken ->
      val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
      val process = ProcessBuilder(java, "-Duser.home=$home", "-Djava.io.tmpdir=$home", "-Djava.awt.headless=true", "-DEMBEDDED_WEBSERVER_PORT=${taken.localPort}",
        "-cp", System.getProperty("java.class.path"), "com.jetbrains.toolbox.entry.MainKt", "--minimize")
        .apply { environment().apply { put("HOME", home.toString()); remove("XDG_DATA_HOME"); remove("XDG_CACHE_HOME"); remove("DBUS_SESSION_BUS_ADDRESS") } }
        .redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start()
      try {
        val log = home.resolve(".local/share/JetBrains/Toolbox/logs/toolbox.latest.log")
        for (i in 1..120) if (runCatching { log.readText() }.getOrDefault("").contains("Toolbox App initialized!") || !process.isAlive) break else Thread.sleep(1000)
        assertFalse(process.waitFor(10, TimeUnit.SECONDS), home.resolve("out.txt").readText())
      } finally {
        process.destroyForcibly().waitFor()
      }
    }
  }
}
