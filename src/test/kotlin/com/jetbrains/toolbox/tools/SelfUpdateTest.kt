/*
 * Drives SelfUpdateStateWorker through one ChannelState.SelfUpdate and checks the command line it
 * launches for the new build. The Toolbox package of a FeedStandIn started withUpdate is fetched
 * and unpacked as tar.gz. The state then names that unpacked folder as source and a not yet
 * created app folder as target. The worker runs on GlobalScope. The test waits first for
 * ExitTrigger.exit and then for launches.log in the unpacked folder, and compares the log's only
 * line with the expected arguments.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.DefaultApplicationQuality
import com.jetbrains.toolbox.feed.MaxApplicationMajorVersion
import com.jetbrains.toolbox.feed.RawFeedV1Decoder
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.managers.SelfUpdateStateWorker
import com.jetbrains.toolbox.packageextractor.UnixTarGzExtractor
import com.jetbrains.toolbox.shell.ShellEnvironmentImpl
import com.jetbrains.toolbox.standin.FeedStandIn
import com.jetbrains.toolbox.tools.launcher.LinuxProcessLauncher
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.window.WindowState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy
import java.net.URI
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.test.assertEquals

/**
 * The app's own update, unpacked from the stand-in feed, is started with `--install
 * --wait-for-pid <this pid>` (and where to install from and to), then the running app exits.
 */
class SelfUpdateTest {
    /**
     * Same dynamic proxy as elsewhere, but answer also gets the raw argument array. The array is
     * null for methods without parameters.
     */
    private inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>?) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, args -> answer(m.name, args) } as T

    @Test
    fun `the new build is started to install itself and the app exits`(@TempDir dir: File) = runBlocking {
        val fs = FileSystem.SYSTEM
        val standIn = FeedStandIn(withUpdate = true).start()
        try {
            // Only the item whose application type is Toolbox is used. first throws if the feed
            // has none.
            val item = RawFeedV1Decoder().decode(URI(standIn.feedUrl).toURL().openStream()).result.feedItems.first { it.applicationType.value == "Toolbox" }
            val archive = dir.resolve("app.tar.gz").toOkioPath().also { p -> fs.write(p) { write(URI(item.`package`.url).toURL().readBytes()) } }
            val unpacked = dir.resolve("unpacked").toOkioPath().also { fs.createDirectories(it) }
            // UnixTarGzExtractor unpacks through the shell environment and Processes, stripping
            // the archive's top folder.
            UnixTarGzExtractor(ShellEnvironmentImpl(os = OS.type, fileSystem = fs, coroutineScope = GlobalScope), Processes).extract(archive, unpacked, 1)
            val build = ToolBuild.of(item, null, DefaultApplicationQuality, MaxApplicationMajorVersion)
            val installed = dir.resolve("app").toOkioPath()
            // The installed version is given as 2.8 while the build comes from the feed item.
            val tool = InstalledTool(build.tool.applicationType, "Toolbox", null, versionName = "2.8", majorVersion = null, buildNumber = item.build,
                ordinalBuildNumber = null, launchCommandDefault = null, supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = false)
            // latestUpdate is a full update to the feed build, and unpacked is where the worker
            // takes the new build from.
            val state = ChannelState.SelfUpdate(Channel(updateFilter = UpdateFilter(), installationDirectory = installed), tool,
                ChangeOptions(latestUpdate = ToolUpdate.Full(build)), build, unpacked)
            val exit = CompletableDeferred<String>()
            // getWindowState answers with a flow holding Hidden. Every other WindowManager method
            // gets MutableStateFlow(false).
            val windows = proxy<WindowManager> { name, _ -> if (name == "getWindowState") MutableStateFlow(WindowState.Hidden) else MutableStateFlow(false) }
            // exit is a suspend method, so its first argument arrives as the String it is called
            // with, and it completes the deferred. Returning COROUTINE_SUSPENDED tells the caller
            // the call suspended, and nothing ever resumes it. Other ExitTrigger methods return
            // null.
            val exitTrigger = proxy<ExitTrigger> { name, args -> if (name == "exit") { exit.complete(args!![0] as String); COROUTINE_SUSPENDED } else null }
            val worker = SelfUpdateStateWorker(CommandLine(emptyArray()), fs, LinuxProcessLauncher(Processes, fs), windows, OS.Type.Linux, exitTrigger,
                proxy<OSIntegrationManager> { _, _ -> installed }, null)

            // The app's exit never returns, so the worker stays suspended there (outside this test's scope).
            GlobalScope.launch { worker.handle(state) }
            withTimeout(10_000) { exit.await() }
            // The launched build's script writes its arguments to launches.log inside the folder
            // it was started from.
            val log = unpacked.resolve("launches.log").toFile()
            // The exit call can come before the separate process has written its log, so the file
            // is polled every 100 ms for up to 10 seconds.
            withTimeout(10_000) { while (!log.exists()) delay(100) }
            // The pid is this JVM's own, because the worker runs in process. With pid 4242 the
            // line would hold --wait-for-pid 4242, followed by --minimize and the target and
            // source paths.
            assertEquals("Toolbox 2.9.0.60000 --install --wait-for-pid ${ProcessHandle.current().pid()} --minimize --install-target $installed --install-source $unpacked",
                log.readLines().single())
        } finally {
            standIn.stop()
        }
    }
}
