package com.jetbrains.toolbox.tools

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.intellij.IntelliJToolExtension
import com.jetbrains.toolbox.intellij.IntelliJWelcomeScreenHelper
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.AvailableTools
import kotlinx.coroutines.delay
import okio.Path
import org.junit.jupiter.api.AfterEach
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.DefaultApplicationQuality
import com.jetbrains.toolbox.feed.MaxApplicationMajorVersion
import com.jetbrains.toolbox.feed.RawFeedV1Decoder
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.packageextractor.StrippingExtractor
import com.jetbrains.toolbox.packageextractor.ZipExtractor
import com.jetbrains.toolbox.standin.FeedStandIn
import com.jetbrains.toolbox.station.comms.services.DiscoveryServiceStub
import com.jetbrains.toolbox.tools.launcher.LinuxProcessLauncher
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.process.workers.LaunchingStateWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy
import java.net.URI
import kotlin.test.assertEquals
import kotlin.test.assertIs

/**
 * An installed stand-in tool is launched with a project through the tool process manager; its
 * process is followed while it runs and the manager forgets it once it exits. The launcher script
 * records the arguments it got.
 */
class ToolLaunchTest {
    private val fs = FileSystem.SYSTEM
    /**
     * Started when the instance is created. JUnit makes one instance per test method by default,
     * so each test gets its own FeedStandIn, and stop() closes it after that test.
     */
    private val standIn = FeedStandIn().start()

    @AfterEach
    fun stop() = standIn.stop()

    /** The stand-in's editor unpacked into [dir] as channel "demo-editor-1", Idle. */
    private suspend fun installedEditor(dir: File): Triple<Path, ChannelId, MutableStateFlow<Map<ChannelId, ChannelState>>> {
        // Only the demo-editor item is used; first throws if the feed lacks it.
        val item = RawFeedV1Decoder().decode(URI(standIn.feedUrl).toURL().openStream()).result.feedItems.first { it.applicationType.value == "demo-editor" }
        val archive = dir.resolve("editor.zip").toOkioPath().also { p -> fs.write(p) { write(URI(item.`package`.url).toURL().readBytes()) } }
        val target = dir.resolve("editor").toOkioPath().also { fs.createDirectories(it) }
        StrippingExtractor(ZipExtractor(fs), fs).extract(archive, target, item.`package`.stripDirectories)
        val build = ToolBuild.of(item, null, DefaultApplicationQuality, MaxApplicationMajorVersion)
        // launchCommandDefault is the package's own command, so launching runs the script that
        // writes launches.log.
        val tool = InstalledTool(ApplicationType("demo-editor"), item.name, null, versionName = item.version, majorVersion = null,
            buildNumber = item.build, ordinalBuildNumber = null, launchCommandDefault = build.build.command,
            supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = true)
        val channelId = ChannelId("demo-editor-1")
        return Triple(target, channelId, MutableStateFlow(mapOf(channelId to ChannelState.Idle(Channel(updateFilter = UpdateFilter(), installationDirectory = target), tool, ChangeOptions.noChanges))))
    }

    @Test
    fun `an installed tool launches with a project and its process is followed until it exits`(@TempDir dir: File) = runBlocking {
        // The scope is cancelled in finally, which also stops any worker still following the
        // process after a failed assert.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val (target, channelId, model) = installedEditor(dir)
            // Only getModel answers, with the model from installedEditor. Every other ToolManager
            // call returns null.
            val toolManager = Proxy.newProxyInstance(ToolManager::class.java.classLoader, arrayOf(ToolManager::class.java)) { _, m, _ ->
                if (m.name == "getModel") model else null
            } as ToolManager
            val launcher = LinuxProcessLauncher(Processes, fs)
            // The manager is given only the launching worker, so no other process state has a
            // worker.
            val manager = ToolProcessManagerImpl(scope, DiscoveryServiceStub(), ToolProcessStateWorkers(listOf(LaunchingStateWorker(toolManager, launcher))))

            // projectPath names a folder that is never created; the assert below only looks at how
            // it reaches the script.
            val process = manager.launchTool(channelId, ApplicationType("demo-editor"), projectPath = dir.resolve("shop").path,
                parameters = null)
            // launchTool returns before the process exists, so the test waits up to 10 seconds for
            // the ProcExists state.
            assertIs<ToolProcessState.ProcExists>(withTimeout(10_000) { process.getState().first { it is ToolProcessState.ProcExists } })
            // While the process runs, the manager lists exactly this one process under the
            // channel.
            assertEquals(setOf(process), manager.getProcessesForChannel(channelId).value)
            // After the script exits, the manager drops the process. Waiting for an empty list
            // proves it forgets the process rather than keeping it.
            withTimeout(20_000) { manager.getProcesses().first { it.isEmpty() } }
            // The last log line must end with the project path that was passed to launchTool.
            assertEquals("demo-editor 10.5 ${dir.resolve("shop").path}", target.resolve("launches.log").toFile().readLines().last())
        } finally {
            scope.cancel()
        }
    }

    /** A `jetbrains://<channel>.tool/...` link starts that channel's tool with the link; an unknown channel's link is not taken. */
    @Test
    fun `a channel link starts its tool with the link`(@TempDir dir: File) = runBlocking {
        val (target, channelId, model) = installedEditor(dir)
        // Every collaborator the test does not look at is a noop proxy. The FeatureUsageLogger is
        // given a writer that drops each event.
        val handler = ToolManagerProtocolHandler(LinuxProcessLauncher(Processes, fs), model, MutableStateFlow(AvailableTools.empty), noop(),
            SimpleRateLimiter(), FeatureUsageLogger(1, "s", "b", 0, object : FeatureUsageLogWriter { override fun writeEvent(event: LogEvent) {} }), noop(), noop())
        // The link's host is the channel id followed by .tool, for example demo-editor-1.tool.
        val link = "jetbrains://${channelId.value}.tool/open?file=Main.kt"
        assertFalse(handler.canHandle(URI("jetbrains://other-1.tool/open")))
        assertTrue(handler.canHandle(URI(link)))
        handler.handle(URI(link))
        // handle can return before the script has written its log, so the file is polled every 100
        // ms for up to 10 seconds.
        withTimeout(10_000) { while (!target.resolve("launches.log").toFile().exists()) delay(100) }
        // The full link, query included, is passed to the tool as its argument.
        assertEquals("demo-editor 10.5 $link", target.resolve("launches.log").toFile().readLines().last())
    }

    /** The IntelliJ welcome-screen helper takes IntelliJ builds from 241.13181 on; an older build lacks its dialog arguments. */
    @Test
    fun `the welcome screen helper is applicable only from the cutoff build on`() {
        // The launcher is a noop, since isApplicable only inspects the tool.
        val helper = IntelliJWelcomeScreenHelper(noop<ToolLauncher>())
        // Each IDE carries an IntelliJToolExtension and differs only in its build number.
        fun ide(build: String) = InstalledTool(ApplicationType("demo-ide"), "Demo IDE", null, versionName = "1", majorVersion = null,
            buildNumber = BuildNumber(build), ordinalBuildNumber = null, launchCommandDefault = null, supportsRemoteDevelopment = null,
            javaPath = null, propertiesDetected = true, extensions = listOf(IntelliJToolExtension(null)))
        // 233.15026.9 is below the cutoff because its first part, 233, is lower than 241.
        assertFalse(helper.isApplicable(ide("233.15026.9")))
        // A build equal to the cutoff, 241.13181, already counts as applicable.
        assertTrue(helper.isApplicable(ide("241.13181")))
    }

    /**
     * Every method of T answers null. It fits only where the code under test does not use a
     * result.
     */
    private inline fun <reified T> noop(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T
}
