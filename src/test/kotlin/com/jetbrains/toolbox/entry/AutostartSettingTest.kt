/*
 * Checks on Linux that the autostart desktop entry follows the autostart setting while the app
 * runs. followOsIntegrationSettings collects an in-memory settings flow on a single-thread scope
 * and calls OSIntegrationManagerLinux on each change. The test toggles the setting and polls the
 * file system after each toggle until the entry's existence matches.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.dotDesktopFiles.DotDesktopAccessorImpl
import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath

/** Switching "Launch at system startup" in the running app writes or removes the autostart entry at once. */
class AutostartSettingTest {
    @Test
    fun autostartEntryFollowsTheSetting() {
        val fs = FileSystem.SYSTEM
        val dir = Files.createTempDirectory("autostart").toOkioPath()
        // Settings are kept in a MutableStateFlow, and updateSettings applies the transform
        // atomically via update.
        val settings = object : SettingsManager {
            override val settings = MutableStateFlow(SelfSettings())
            override fun updateSettings(transform: (SelfSettings) -> SelfSettings) = settings.update(transform)
            override var proxyPassword = ""
            override var apiKeyHeaderValue = ""
        }
        // An empty environment: no PATH entries, and no executable or variable is found.
        val env = object : ShellEnvironment {
            override val path: List<Path> = emptyList()
            override fun findExecutable(name: String): Path? = null
            override fun get(name: String): String? = null
        }
        // A thread of its own, so that threads other tests in this JVM hold in Dispatchers.IO can't delay the follower.
        val scope = CoroutineScope(java.util.concurrent.Executors.newSingleThreadExecutor().asCoroutineDispatcher())
        // The manager runs on the same single-thread scope as the follower and writes its log
        // under the temporary directory.
        val manager = OSIntegrationManagerLinux(fs, CommandLine(emptyArray()), scope, dir / "log", env, DotDesktopAccessorImpl(fs) {}, {}, {})
        val entry = StandardPaths.configLocationFile / "autostart" / "jetbrains-toolbox.desktop"
        // waitFor polls up to 400 times 50 ms, about 20 s, and never fails by itself. The
        // assertion after it reports a mismatch.
        fun waitFor(exists: Boolean) = repeat(400) { if (fs.exists(entry) != exists) Thread.sleep(50) }

        scope.followOsIntegrationSettings(settings, manager)
        // Waits up to 5 s for the follower to subscribe, so the first update is handled by a
        // running collector.
        repeat(100) { if (settings.settings.subscriptionCount.value == 0) Thread.sleep(50) }
        // Alternating values make every step a real change from the previous one, so each must
        // write or delete the entry.
        for (on in listOf(false, true, false, true)) {
            settings.updateSettings { it.copy(autostart = on) }
            waitFor(on)
            assertEquals(on, fs.exists(entry))
        }
        // The entry's Exec line must end with the --minimize argument.
        assertEquals(true, fs.read(entry) { readUtf8() }.lines().any { it.startsWith("Exec=") && it.endsWith(" --minimize") })
        // Switching off last leaves no autostart entry behind once the wait ends.
        settings.updateSettings { it.copy(autostart = false) }
        waitFor(false)
        // Cancelling stops the follower. The executor's thread itself is not shut down here.
        scope.cancel()
    }
}
