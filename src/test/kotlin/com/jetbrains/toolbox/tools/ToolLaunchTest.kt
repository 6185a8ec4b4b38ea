package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.DefaultApplicationQuality
import com.jetbrains.toolbox.feed.MaxApplicationMajorVersion
import com.jetbrains.toolbox.feed.RawFeedV1Decoder
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.packageextractor.StrippingExtractor
import com.jetbrains.toolbox.packageextractor.ZipExtractor
import com.jetbrains.toolbox.standin.FeedStandIn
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
 * T6: an installed stand-in tool is launched with a project through the tool process manager; its
 * process is followed while it runs and the manager forgets it once it exits. The launcher script
 * records the arguments it got.
 */
class ToolLaunchTest {
    @Test
    fun `an installed tool launches with a project and its process is followed until it exits`(@TempDir dir: File) = runBlocking {
        val fs = FileSystem.SYSTEM
        val standIn = FeedStandIn().start()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val item = RawFeedV1Decoder().decode(URI(standIn.feedUrl).toURL().openStream()).result.feedItems.first { it.applicationType.value == "demo-editor" }
            val archive = dir.resolve("editor.zip").toOkioPath().also { p -> fs.write(p) { write(URI(item.`package`.url).toURL().readBytes()) } }
            val target = dir.resolve("editor").toOkioPath().also { fs.createDirectories(it) }
            StrippingExtractor(ZipExtractor(fs), fs).extract(archive, target, item.`package`.stripDirectories)
            val build = ToolBuild.of(item, null, DefaultApplicationQuality, MaxApplicationMajorVersion)
            val tool = InstalledTool(ApplicationType("demo-editor"), item.name, null, versionName = item.version, majorVersion = null,
                buildNumber = item.build, ordinalBuildNumber = null, launchCommandDefault = build.build.command,
                supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = true)
            val channelId = ChannelId("demo-editor-1")
            val model = MutableStateFlow(mapOf<ChannelId, ChannelState>(channelId to ChannelState.Idle(Channel(updateFilter = UpdateFilter(), installationDirectory = target), tool, ChangeOptions.noChanges)))
            val toolManager = Proxy.newProxyInstance(ToolManager::class.java.classLoader, arrayOf(ToolManager::class.java)) { _, m, _ ->
                if (m.name == "getModel") model else null
            } as ToolManager
            val launcher = LinuxProcessLauncher(Processes, fs)
            val manager = ToolProcessManagerImpl(scope, ToolProcessStateWorkers(listOf(LaunchingStateWorker(toolManager, launcher))))

            val process = manager.launchTool(channelId, ApplicationType("demo-editor"), projectPath = dir.resolve("shop").path,
                parameters = null)
            assertIs<ToolProcessState.ProcExists>(withTimeout(10_000) { process.getState().first { it is ToolProcessState.ProcExists } })
            assertEquals(setOf(process), manager.getProcessesForChannel(channelId).value)
            withTimeout(20_000) { manager.getProcesses().first { it.isEmpty() } }
            assertEquals("demo-editor ${item.build} ${dir.resolve("shop").path}", target.resolve("launches.log").toFile().readLines().last())
        } finally {
            scope.cancel()
            standIn.stop()
        }
    }
}
