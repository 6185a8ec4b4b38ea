/*
 * Runs three tests of the project list built from IDE data. The first has IntelliJProjectScanner
 * read a recentProjects.xml written to a temp directory. The second has IntelliJProjectDetector
 * pick up an IDE that appears in the tool manager's state only after start-up. The third has
 * ProjectManagerImpl list a FleetWorkspace. Collaborators the code needs only as types are
 * reflection proxies from noop and proxy, which answer each method by its name alone. In the
 * second test, the path resolver answers every call with the config directory, and the tool
 * manager answers every call with the channel-state flow the test changes.
 */
package com.jetbrains.toolbox.project.intellij

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.FleetWorkspace
import com.jetbrains.toolbox.project.InstalledToolProjectSource
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectExistenceCheckUpdater
import com.jetbrains.toolbox.project.ProjectManagerImpl
import com.jetbrains.toolbox.project.ProjectRefreshTriggerImpl
import com.jetbrains.toolbox.project.demoIdeAvailable
import com.jetbrains.toolbox.standin.FeedStandIn
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.UpdateFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy
import kotlin.test.assertEquals

/**
 * An IDE's recentProjects.xml lists its projects, with name, open time and the tool they came from;
 * an IDE installed while the program runs brings its projects into the list; a Fleet workspace of
 * several folders is listed.
 */
class RecentProjectsTest {
    /**
     * Every method of the fake returns null.
     */
    private inline fun <reified T> noop(): T = proxy { null }
    /**
     * The answer sees only the method name, not the arguments, so overloads share one answer.
     */
    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

    @Test
    fun `recent projects of an installed IDE are read, hidden and missing ones left out`(@TempDir dir: File) = runBlocking {
        // The folder is named shop, but .idea/.name holds "Shop" plus a newline; the test expects
        // "Shop", the name without the newline.
        val project = dir.resolve("work/shop").apply { resolve(".idea").mkdirs(); resolve(".idea/.name").writeText("Shop\n") }
        val options = dir.resolve("config/options").apply { mkdirs() }
        // Three paths: shop with an open timestamp of 1765800000000 ms, secret marked hidden, and
        // gone, which is in recentPaths but never created.
        options.resolve("recentProjects.xml").writeText("""
            <application><component name="RecentProjectsManager">
              <option name="additionalInfo"><map>
                <entry key="${project.path}"><value><RecentProjectMetaInfo>
                  <option name="projectOpenTimestamp" value="1765800000000" /></RecentProjectMetaInfo></value></entry>
                <entry key="${dir.resolve("secret").path}"><value><RecentProjectMetaInfo hidden="true" /></value></entry>
              </map></option>
              <option name="recentPaths"><list><option value="${dir.resolve("gone").path}" /></list></option>
            </component></application>""".trimIndent())
        // The scanner is called on the file directly, so its path resolver and image manager are
        // fakes that return null.
        val scanner = IntelliJProjectScanner(noop<IntellijDirectoriesPathResolver>(), noop<ImageManager>(), FileSystem.SYSTEM, OS.Type.Linux)
        val tool = RecentProjectsTool.Installed(ApplicationType("demo-ide"), ChannelId("demo-ide-1"))
        // single holds only if both the hidden path and the missing path are left out.
        val detected = scanner.detectProjectsFromFile(options.resolve("recentProjects.xml").toOkioPath(), listOf(tool)).single()
        val fsProject = detected.project as FileSystemProject
        assertEquals("Shop", fsProject.name)
        assertEquals(project.toOkioPath(), fsProject.path)
        // lastModified is taken from projectOpenTimestamp, read as epoch milliseconds.
        assertEquals(Instant.fromEpochMilliseconds(1765800000000), fsProject.lastModified)
        // The project is traced back to the installed tool's channel, demo-ide-1.
        assertEquals(ChannelId("demo-ide-1"), (detected.source.single() as InstalledToolProjectSource).channelId)
    }

    @Test
    fun `projects of an IDE installed during the run are listed`(@TempDir dir: File) = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        val standIn = FeedStandIn().start()
        try {
            val available = demoIdeAvailable(standIn.feedUrl)
            // Only the options folder is created; the XML below is written into it.
            val config = dir.resolve("config").apply { resolve("options").mkdirs() }
            // The shop folder is created inside the string template, so the listed path exists and
            // has no .idea/.name.
            config.resolve("options/recentProjects.xml").writeText("""<application><component name="RecentProjectsManager"><option name="additionalInfo"><map>
                <entry key="${dir.resolve("shop").apply { mkdirs() }.path}"><value><RecentProjectMetaInfo><option name="projectOpenTimestamp" value="1765800000000" /></RecentProjectMetaInfo></value></entry></map></option></component></application>""")
            // No tool is installed at start, so early scans find no IDE.
            val model = MutableStateFlow<Map<ChannelId, ChannelState>>(emptyMap())
            val scanner = IntelliJProjectScanner(proxy<IntellijDirectoriesPathResolver> { config.toOkioPath() }, noop<ImageManager>(), FileSystem.SYSTEM, OS.Type.Linux)
            // Every ToolManager call returns the model flow, and every watcher call returns a new
            // shared flow that nothing emits to, so only the model change can bring the project
            // in.
            val detector = IntelliJProjectDetector(MutableStateFlow(available), proxy<ToolManager> { model }, scanner,
                proxy<FileSystemWatcher> { MutableSharedFlow<FileSystemWatcher.Event>() }, ProjectRefreshTriggerImpl(), scope)
            // The installed Demo IDE, build 261.100, with no launch command.
            val tool = InstalledTool(ApplicationType("demo-ide"), "Demo IDE", null, versionName = "2026.1", majorVersion = null, buildNumber = BuildNumber("261.100"),
                ordinalBuildNumber = null, launchCommandDefault = null, supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = true)
            delay(500) // the detector's first scans are done before the IDE is installed
            // Installing the IDE means publishing an idle channel demo-ide-1 whose installation
            // directory is the temp dir.
            model.value = mapOf(ChannelId("demo-ide-1") to ChannelState.Idle(Channel(updateFilter = UpdateFilter(), installationDirectory = dir.toOkioPath()), tool, ChangeOptions.noChanges))
            // Without .idea/.name, the project takes its folder name, shop.
            assertEquals("shop", withTimeout(10_000) { detector.state.first { it.isNotEmpty() } }.single().project.name)
        } finally {
            standIn.stop()
            scope.cancel()
        }
    }

    @Test
    fun `a Fleet workspace of several folders is listed`(@TempDir dir: File) = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        // Two existing folders, api and web, in the temp directory.
        val paths = listOf("api", "web").map { dir.resolve(it).apply { mkdirs() }.toOkioPath() }
        // The workspace id joins the folder paths with ':', as in <dir>/api:<dir>/web.
        val workspace = FleetWorkspace(ProjectId(paths.joinToString(":")), "shop", paths, Clock.System.now())
        val fleet = object : ProjectDetector {
            override val state = MutableStateFlow(listOf(DetectedProject(workspace, emptyList())))
        }
        // Only the existence-check updater runs, and both folders exist.
        val manager = ProjectManagerImpl(listOf(fleet), listOf(ProjectExistenceCheckUpdater(FileSystem.SYSTEM, scope)), emptyList(), ProjectRefreshTriggerImpl())
        // state.value is read right after construction, without waiting, and holds exactly the
        // workspace.
        assertEquals(setOf(workspace), manager.state.value.projects)
        scope.cancel()
    }
}
