/*
 * Checks that an editor unpacked into the apps folder, without any install step, is picked up by
 * ToolManagerImpl. The real path manager, scanner and instance helper are wired together, and the
 * other collaborators are reflection proxies that answer by method name. The package is fetched
 * from the FeedStandIn feed and unpacked with one directory stripped. The test then waits on
 * manager.model until an entry appears whose installation directory is that folder, and checks its
 * id and build. The scope and FeedStandIn are released in finally, whatever the outcome.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.environment.DummyEnvironmentDescriptorProvider
import com.jetbrains.toolbox.feed.BuildMapperImpl
import com.jetbrains.toolbox.feed.FEED_NOT_FROM_TBE
import com.jetbrains.toolbox.feed.FeedProviderImpl
import com.jetbrains.toolbox.feed.RawFeedV1Decoder
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.IntelliJDefaultDirectoryProviderImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.managers.ToolInstanceHelperImpl
import com.jetbrains.toolbox.managers.ToolManagerImpl
import com.jetbrains.toolbox.packageextractor.StrippingExtractor
import com.jetbrains.toolbox.packageextractor.ZipExtractor
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellLaunchersToolExtensionFactory
import com.jetbrains.toolbox.standin.FeedStandIn
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.provider.AvailableToolProviderImpl
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.LocalToolPathManagerImpl
import com.jetbrains.toolbox.tools.provider.LocalToolProviderImpl
import com.jetbrains.toolbox.tools.provider.LocalToolScannerImpl
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelper
import com.jetbrains.toolbox.tools.recovery.RecoveryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
import com.jetbrains.toolbox.tools.model.InstalledTool

/**
 * An IDE unpacked by hand where tools are looked for is found by the tool manager's scan once
 * the feed is in, and becomes a channel of its own.
 */
class HandInstalledToolTest {
    /**
     * Builds a JDK dynamic proxy of interface T. Every call returns answer(method name) whatever
     * its arguments, so one lambda serves all methods by branching on the name. The value must fit
     * the return type of every method it is asked for, because the proxy casts it.
     */
    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

    @Test
    fun `a tool unpacked by hand is detected and gets a channel`(@TempDir dir: File) = runBlocking {
        val fs = FileSystem.SYSTEM
        // SupervisorJob keeps one failing child of the manager from cancelling its siblings.
        // Dispatchers.Default runs them off the runBlocking thread.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val standIn = FeedStandIn().start()
        try {
            val feed = RawFeedV1Decoder().decode(URI(standIn.feedUrl).toURL().openStream()).result
            val apps = dir.toOkioPath() / "apps"
            val handInstalled = apps / "demo-editor"
            // The last feed item's package is downloaded whole into editor.zip under the temp
            // folder.
            val archive = (dir.toOkioPath() / "editor.zip").also { p -> fs.write(p) { write(URI(feed.feedItems.last().`package`.url).toURL().readBytes()) } }
            // Stripping 1 drops the archive's single top folder, so product-info.json and
            // build.txt end up directly in demo-editor.
            StrippingExtractor(ZipExtractor(fs), fs).extract(archive, handInstalled.also { fs.createDirectories(it) }, 1)

            // The decoded items, patches and services are wrapped with empty extras and
            // FEED_NOT_FROM_TBE. The MutableStateFlow below then holds this feed from the start.
            val remoteFeed = RemoteFeed(feed.feedItems, feed.patches, feed.services, emptyMap(), FEED_NOT_FROM_TBE, emptyMap(), emptyList())
            val available = AvailableToolProviderImpl(FeedProviderImpl(MutableStateFlow(remoteFeed), RemoteOs.Linux), emptyList(), emptyList(),
                proxy<ImageManager> { null }, Clock.System, scope).state
            // Each call of any SettingsManager method gets a fresh MutableStateFlow with default
            // SelfSettings, so a value written to one flow is not seen through the next call.
            val settings = proxy<SettingsManager> { MutableStateFlow(SelfSettings()) }
            // Every WellKnownPaths method answers with apps except
            // getAdditionalSystemInstallPaths, which gets an empty list. Every path asked for
            // therefore resolves to the folder that holds demo-editor.
            val paths = proxy<WellKnownPaths> { if (it == "getAdditionalSystemInstallPaths") emptyList<Any>() else apps }
            val pathManager = LocalToolPathManagerImpl(emptyList(), settings, 1, paths, scope)
            // The scanner is given the marker file names it reads a tool from (product-info.json,
            // build.txt) and the name of the ignore marker.
            val scanner = LocalToolScannerImpl(fs, "product-info.json".toPath(), "build.txt".toPath(), ".toolbox-ignore".toPath())
            val helper = ToolInstanceHelperImpl(proxy<ImageManager> { null }, Clock.System, OS.Type.Linux, proxy<VmOptionsManager> { null },
                proxy<ShellLaunchersToolExtensionFactory> { null }, fs, BuildMapperImpl(), IntelliJDefaultDirectoryProviderImpl(StandardPaths, OS.Type.Linux))
            // The proxies answer as follows: ChannelFileHelper.readAll gives an empty map and its
            // other methods Unit. Every OSIntegrationManager call gives dir/app.
            // ApplicationsRefresher.getStatus gives a flow of Initial and its other methods a flow
            // of false. RecoveryManager gives an empty set.
            val manager = ToolManagerImpl(settings, proxy<ToolUninstaller> { null }, pathManager, LocalToolProviderImpl(scanner, pathManager), available, fs,
                proxy<ChannelFileHelper> { if (it == "readAll") emptyMap<Any, Any>() else Unit }, proxy<PreinstalledChannelFileHelper> { emptyMap<Any, Any>() },
                helper, ChannelStateWorkers(emptyList()), proxy<OSIntegrationManager> { dir.toOkioPath() / "app" },
                proxy<ApplicationsRefresher> { MutableStateFlow(if (it == "getStatus") ApplicationsRefreshStatus.Initial else false) }, scope, DummyEnvironmentDescriptorProvider(), proxy<RecoveryManager> { emptySet<Any>() }, false)

            // first suspends until a model emission contains the hand-installed directory. After
            // 20 seconds withTimeout throws TimeoutCancellationException instead. single then
            // fails if that directory appears in more than one channel.
            val detected = withTimeout(20_000) { manager.model.first { model -> model.values.any { it.channel.installationDirectory == handInstalled } } }
                .values.single { it.channel.installationDirectory == handInstalled }
            // Id and build are joined so one assert reports both. The cast throws
            // ClassCastException if the detected tool is not an InstalledTool.
            assertEquals("demo-editor 10.5", "${detected.tool.toolId} ${(detected.tool as InstalledTool).buildNumber}")
        } finally {
            // finally also runs on a failed assert or a timeout, so the manager's coroutines are
            // cancelled and FeedStandIn is stopped in every case.
            scope.cancel()
            standIn.stop()
        }
    }
}
