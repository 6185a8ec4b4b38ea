/*
 * Checks that the test-access InstallIde and UninstallIde commands return Ok only after the
 * channel has reached its final state. Koin is given proxies that answer by method name: the
 * ToolManager proxy returns a state flow for each channel and, on the install or uninstall call,
 * launches a coroutine that changes that flow after 300 ms. The install test also reads the
 * demo-ide item from the feed served by FeedStandIn, to build the available tools and the build
 * id. In both tests Koin is global and is stopped in finally.
 */
package com.jetbrains.toolbox.tbe

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.DefaultApplicationQuality
import com.jetbrains.toolbox.feed.MaxApplicationMajorVersion
import com.jetbrains.toolbox.feed.RawFeedV1Decoder
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.standin.FeedStandIn
import com.jetbrains.toolbox.tbe.test.access.TbeTestCommandExecutor
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import java.lang.reflect.Proxy
import java.net.URI
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import okio.Path.Companion.toPath
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/** The InstallIde test-access command answers when the channel has settled, not with its first (installing) state. */
class InstallIdeCommandTest {
    /**
     * Dynamic proxy that answers by method name only; the arguments are ignored.
     */
    private inline fun <reified T> fake(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

    @Test
    fun `InstallIde answers Ok once the installing channel is idle`() = runBlocking {
        // FeedStandIn serves the feed that is opened as a URL below; it is stopped in finally.
        val standIn = FeedStandIn().start()
        try {
            // Takes the first feed item whose application type is demo-ide.
            val item = RawFeedV1Decoder().decode(URI(standIn.feedUrl).toURL().openStream()).result.feedItems.first { it.applicationType.value == "demo-ide" }
            val build = ToolBuild.of(item, null, DefaultApplicationQuality, MaxApplicationMajorVersion)
            // The available tools hold only this one tool, with one version and one build.
            val tools = AvailableTools(mapOf(build.tool.applicationType to ToolWithVersions(build.tool, listOf(VersionWithBuilds(build.version, listOf(build.build))), emptySet())), false, Clock.System.now())
            val id = ChannelId("demo")
            // The channel starts in PrepareInstallation, the state the command must not answer
            // with.
            val state = MutableStateFlow<State>(State.PrepareInstallation(build.tool.applicationType, null, build.build.id, InstallSource.InstalledByUser, null, false, id))
            val installed = InstalledTool(build.tool.applicationType, "Demo IDE", null, versionName = "2026.1", majorVersion = null, buildNumber = build.build.id,
                ordinalBuildNumber = null, launchCommandDefault = null, supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = true)
            // The test's runBlocking scope is captured, so the coroutine launched from the proxy
            // runs on the test's thread while execute is suspended.
            val scope = this
            startKoin { modules(module {
                // Only getState has an answer (the tools); every other call gets null.
                single<AvailableToolProvider> { fake { if (it == "getState") MutableStateFlow(tools) else null } }
                // The channel starts installing at once and is idle a moment later, as ToolManagerImpl's is.
                single<ToolManager> { fake { when {
                    // Any method whose name starts with install returns the channel id and, 300 ms
                    // later, sets the state to Idle with the installed tool.
                    it.startsWith("install") -> id.value.also { scope.launch { delay(300); state.value = ChannelState.Idle(Channel(updateFilter = UpdateFilter(), installationDirectory = "/tmp/demo-ide".toPath()), installed, ChangeOptions.noChanges) } }
                    // getState maps the channel id to its live state flow, so later changes can be
                    // observed.
                    it == "getState" -> mapOf(id to state)
                    else -> null
                } } }
            }) }
            // Because Idle arrives 300 ms after the install call, Ok here shows that the command
            // waited past the PrepareInstallation state.
            assertEquals(TbeAccessCommandResult.Ok, TbeTestCommandExecutor().execute(TbeAccessCommand.InstallIde(IdeId("demo-ide"))))
        } finally {
            // Koin is stopped before FeedStandIn, even when the assertion fails.
            stopKoin()
            standIn.stop()
        }
    }

    @Test
    fun `UninstallIde answers Ok once the idle channel is uninstalled`() = runBlocking {
        val id = ChannelId("demo")
        val channel = Channel(updateFilter = UpdateFilter(), installationDirectory = "/tmp/demo-ide".toPath())
        val installed = InstalledTool(ApplicationType("demo-ide"), "Demo IDE", null, versionName = "2026.1", majorVersion = null, buildNumber = BuildNumber("261.100"),
            ordinalBuildNumber = null, launchCommandDefault = null, supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = true)
        // The channel starts Idle with the tool installed.
        val state = MutableStateFlow<State>(ChannelState.Idle(channel, installed, ChangeOptions.noChanges))
        val scope = this
        try {
            startKoin { modules(module {
                // The idle channel is uninstalled a moment after the request, as ToolManagerImpl's is.
                single<ToolManager> { fake { when {
                    // Any method whose name starts with uninstall sets Uninstalled after 300 ms.
                    it.startsWith("uninstall") -> scope.launch { delay(300); state.value = ChannelState.Uninstalled(channel, installed) }
                    // Each getModel call returns a new flow holding the state as it was at that
                    // moment, so this map does not change when the state does.
                    it == "getModel" -> MutableStateFlow(mapOf(id to state.value))
                    it == "getState" -> mapOf(id to state)
                    else -> null
                } } }
            }) }
            assertEquals(TbeAccessCommandResult.Ok, TbeTestCommandExecutor().execute(TbeAccessCommand.UninstallIde(IdeId("demo-ide"))))
        } finally {
            stopKoin()
        }
    }
}
