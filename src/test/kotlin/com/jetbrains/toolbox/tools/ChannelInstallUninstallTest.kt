/*
 * Takes a demo-ide tool through the channel state machine using the real state workers on a
 * temporary directory. The package is fetched over HTTP from the feed that FeedStandIn serves. The
 * local downloaded function feeds each archive to the machine, runs the workers until none has an
 * event left, and answers the Refreshing state with the update options to apply. Install, update
 * to the skipped build, downgrade, the running check and uninstall run in that order, because each
 * step starts from the Idle state left by the one before. A second test checks that
 * ConfiguringAfterUpdate keeps its previousToolInstance when a ToolInstanceChanged event arrives.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.FileUtilsImpl
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.BuildMapperImpl
import com.jetbrains.toolbox.feed.DefaultApplicationQuality
import com.jetbrains.toolbox.feed.MaxApplicationMajorVersion
import com.jetbrains.toolbox.feed.RawFeedV1Decoder
import com.jetbrains.toolbox.intellij.IntelliJDefaultDirectoryProviderImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.managers.ConfiguringAfterInstallStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterUpdateStateWorker
import com.jetbrains.toolbox.managers.InstallingStateWorker
import com.jetbrains.toolbox.managers.ToolInstanceHelperImpl
import com.jetbrains.toolbox.managers.UninstallStateWorker
import com.jetbrains.toolbox.managers.UnpackStateWorker
import com.jetbrains.toolbox.managers.VerificationStateWorker
import com.jetbrains.toolbox.packageextractor.UnixTarGzExtractor
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.shell.ShellEnvironmentImpl
import com.jetbrains.toolbox.shell.ShellLaunchersToolExtensionFactory
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.standin.FeedStandIn
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.model.toToolInstance
import com.jetbrains.toolbox.tools.provider.LocalToolScannerImpl
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTrackerFactory
import com.jetbrains.toolbox.tools.recovery.RecoveryManagerImpl
import com.jetbrains.toolbox.tools.runningStatusChecker.LinuxToolRunningStatusChecker
import com.jetbrains.toolbox.tools.uninstaller.LinuxToolUninstaller
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy
import java.net.URI
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

/**
 * A tool of the stand-in feed goes through the channel state machine with the program's
 * workers (the download itself is stood in by fetching the package over HTTP): verified, unpacked,
 * moved into its folder, configured and refreshed with the installed build; updated to the build it
 * had skipped, rolled back (no backups kept here, so the earlier build is fetched again); then
 * refused uninstalling while it runs, then uninstalled, its folder gone.
 */
class ChannelInstallUninstallTest {
    /**
     * Dynamic proxy that returns null from every method; if a method with a primitive return type
     * were called, unboxing the null would throw.
     */
    private inline fun <reified T> noop(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

    @Test
    fun `a stand-in tool installs, updates, rolls back and uninstalls through the channel workers`(@TempDir dir: File) = runBlocking {
        val fs = FileSystem.SYSTEM
        val tmp = dir.toOkioPath()
        val standIn = FeedStandIn().start()
        try {
            // The first feed item with application type demo-ide is the build installed first.
            val item = RawFeedV1Decoder().decode(URI(standIn.feedUrl).toURL().openStream()).result.feedItems.first { it.applicationType.value == "demo-ide" }
            val build = ToolBuild.of(item, null, DefaultApplicationQuality, MaxApplicationMajorVersion)
            val fileUtils = FileUtilsImpl(tmp / "temp", fs, GlobalScope)
            // The uninstaller checks for running processes through LinuxToolRunningStatusChecker;
            // canUninstall relies on it further down.
            val uninstaller = LinuxToolUninstaller(fs, fileUtils, LinuxToolRunningStatusChecker(fs))
            // The scanner is given the file names it looks for in an installed tool folder.
            val scanner = LocalToolScannerImpl(fs, "product-info.json".toPath(), "build.txt".toPath(), ".toolbox-ignore".toPath())
            val helper = ToolInstanceHelperImpl(noop<ImageManager>(), Clock.System, OS.Type.Linux, noop<VmOptionsManager>(),
                noop<ShellLaunchersToolExtensionFactory>(), fs, BuildMapperImpl(), IntelliJDefaultDirectoryProviderImpl(StandardPaths, OS.Type.Linux))
            // The recovery manager and the progress tracker factory share the same recovery
            // directory under tmp.
            val recovery = RecoveryManagerImpl(tmp / "recovery", fs, fileUtils, Clock.System)
            // workers.work(state) returns the next event for the current state, or null when no
            // worker has one; the loops below rely on that null to stop.
            val workers = ChannelStateWorkers(listOf(
                VerificationStateWorker(fs),
                UnpackStateWorker(fs, listOf(UnixTarGzExtractor(ShellEnvironmentImpl(os = OS.type, fileSystem = fs, coroutineScope = GlobalScope), Processes)), fileUtils),
                InstallingStateWorker(uninstaller, scanner, helper, emptyList(), fs, Clock.System, OS.Type.Linux, MutableStateFlow(SelfSettings(channelHistory = 1)),
                    BuildMapperImpl(), InstallationProgressTrackerFactory(tmp / "recovery", fs, recovery)),
                ConfiguringAfterInstallStateWorker(emptyList()),
                ConfiguringAfterUpdateStateWorker(emptyList()),
                UninstallStateWorker(emptyList(), uninstaller),
            ))
            val target = tmp / "tools" / "demo-ide"
            val channel = Channel(updateFilter = UpdateFilter(), installationDirectory = target)
            // The machine starts in PrepareInstallation for the target folder and channel id
            // "demo".
            val machine = channelStateMachine(State.PrepareInstallation(build.tool.applicationType, null, build.build.id, InstallSource.InstalledByUser, target, false, ChannelId("demo")))
            // The Install request carries the channel, the tool being installed and its build.
            machine.process(ChannelEvent.Request.Install(channel, InstallingTool(build), ChangeOptions.noChanges, build))
            // Each package is fetched as the download worker would; the channel then refreshes its update options and is Idle.
            val archive = tmp / "download.tar.gz"
            // Writes the package at url to the archive file, sends Downloaded, runs the workers
            // until one returns null (the elvis break ends the loop), and answers the resulting
            // Refreshing state with a Refreshed event carrying options. It returns the Idle state
            // that follows.
            suspend fun downloaded(url: String, options: ChangeOptions): ChannelState.Idle {
                fs.write(archive) { write(URI(url).toURL().readBytes()) }
                machine.process(ChannelEvent.Downloaded(listOf(archive)))
                while (true) machine.process(workers.work(machine.state.value) ?: break)
                machine.process(ChannelEvent.Refreshed(assertIs<ChannelState.Refreshing>(machine.state.value).toToolInstance(), options))
                return assertIs<ChannelState.Idle>(machine.state.value)
            }
            // With withUpdate set, the feed read again contains an item with build 261.200.
            standIn.withUpdate = true
            val newItem = RawFeedV1Decoder().decode(URI(standIn.feedUrl).toURL().openStream()).result.feedItems.first { it.build.toString() == "261.200" }
            val update = ToolBuild.of(newItem, null, DefaultApplicationQuality, MaxApplicationMajorVersion)
            // The first install passes skipUpdate naming 261.200, so the channel is left Idle on
            // the first build with the later one marked as skipped.
            assertEquals(item.build, downloaded(item.`package`.url, ChangeOptions(skipUpdate = ToolUpdate.Full(update))).tool.buildNumber)
            // The unpacked package puts its launcher at bin/demo-ide.sh inside the target folder.
            assertTrue(fs.exists(target / "bin" / "demo-ide.sh"))

            // The skipped later build is installed on request; the channel rolls back to the build before, which skips the later one.
            machine.process(ChannelEvent.Request.UpdateToSkipped)
            // The later build is installed; the options now name the first build as the rollback
            // target.
            assertEquals(newItem.build, downloaded(newItem.`package`.url, ChangeOptions(rollbackUpdate = ToolUpdate.Full(build))).tool.buildNumber)
            // The Downgrade request brings the first build back, and its package is fetched again.
            machine.process(ChannelEvent.Request.Downgrade)
            val back = downloaded(item.`package`.url, ChangeOptions.noChanges)
            assertEquals(item.build, back.tool.buildNumber)
            // After rolling back, the update filter lists 261.200 as skipped.
            assertEquals(listOf(newItem.build), back.channel.updateFilter.skipped)
            // build.txt in the folder holds the first build's identifier, so the files on disk
            // match the rolled-back build.
            assertEquals("DI-261.100", fs.read(target / "build.txt") { readUtf8() })

            // Refused while the tool runs (its launcher keeps a program running inside the tool's folder).
            val running = ProcessBuilder((target / "bin" / "demo-ide.sh").toString()).apply { environment()["STANDIN_TOOL_SECONDS"] = "30" }.start()
            try {
                // Polls every 100 ms, for up to 10 s, until canUninstall returns
                // UninstallResult.Running.
                withTimeout(10_000) { while (uninstaller.canUninstall(back.toToolInstance()) !is UninstallResult.Running) delay(100) }
            } finally {
                // waitFor blocks until the process has exited, so nothing is left running from the
                // folder when the uninstall starts.
                running.destroy(); running.waitFor()
            }
            // The Uninstall request is queued; the worker loop then drives the channel until it
            // reaches Uninstalled.
            machine.queue(ChannelEvent.Request.Uninstall)
            while (true) machine.process(workers.work(machine.state.value) ?: break)
            assertIs<ChannelState.Uninstalled>(machine.state.value)
            // Uninstalling removes the whole target folder.
            assertFalse(fs.exists(target))
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun `configuring after an update keeps the instance from before the update when the tool instance changes`() {
        // No files are touched here; the path is only a value held by the channel.
        val channel = Channel(updateFilter = UpdateFilter(), installationDirectory = "/tmp/demo-ide".toPath())
        fun tool(build: String) = InstalledTool(ApplicationType("demo-ide"), "Demo IDE", null, versionName = "2026.1", majorVersion = null, buildNumber = BuildNumber(build),
            ordinalBuildNumber = null, launchCommandDefault = null, supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = true)
        val before = ToolInstance(channel, tool("261.100"))
        // The machine starts configuring build 261.200, with the 261.100 instance recorded as the
        // one from before the update.
        val machine = channelStateMachine(ChannelState.ConfiguringAfterUpdate(channel, tool("261.200"), ChangeOptions.noChanges, before))
        // The changed instance differs only in its javaPath.
        machine.process(ChannelEvent.ToolInstanceChanged(ToolInstance(channel, tool("261.200").copy(javaPath = "/tmp/jbr".toPath()))))
        // previousToolInstance keeps the 261.100 instance and is not replaced by the instance from
        // the event.
        assertEquals(before, assertIs<ChannelState.ConfiguringAfterUpdate>(machine.state.value).previousToolInstance)
    }
}
