/*
 * Gives ProjectManagerImpl a single hand-made detector and two updaters, then waits for the
 * manager's state to offer launch methods for the detected project. The detector reports a folder
 * project linked to the feed's Demo IDE through an AvailableToolProjectSource. demoIdeAvailable
 * reads that tool from the feed served at FeedStandIn's URL, and RecentProjectsTest imports it as
 * well. The finally block stops the server and cancels the updaters' scope.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.feed.DefaultApplicationQuality
import com.jetbrains.toolbox.feed.MaxApplicationMajorVersion
import com.jetbrains.toolbox.feed.RawFeedV1Decoder
import com.jetbrains.toolbox.standin.FeedStandIn
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.URI
import kotlin.test.assertEquals

/**
 * A recent project of a feed tool that is not installed gets the launch method that installs
 * the tool and opens the project, through the project manager's launch-method updaters.
 */
class ProjectLaunchMethodsTest {
    @Test
    fun `a project of a tool not installed offers install and open`(@TempDir dir: File) = runBlocking {
        // The updaters run in this scope, and it is cancelled in finally.
        val scope = CoroutineScope(Dispatchers.Default)
        val standIn = FeedStandIn().start()
        try {
            val available = demoIdeAvailable(standIn.feedUrl)
            // demoIdeAvailable returns exactly one tool, so single takes its type.
            val type = available.tools.keys.single()
            val path = dir.toOkioPath()
            // The project id is its path string, and the path is the existing temp directory.
            val project = FileSystemProject(ProjectId(path.toString()), "shop", IconSet.EMPTY, path, null, Clock.System.now())
            val detector = object : ProjectDetector {
                override val state = MutableStateFlow<Collection<DetectedProject>>(listOf(
                    DetectedProject(project, listOf(AvailableToolProjectSource(Clock.System.now(), type, null, "2026")))))
            }
            // The manager gets the detector, an existence check and the launch-method updater
            // built over the available tools, no further entries, and a refresh trigger.
            val manager = ProjectManagerImpl(
                listOf(detector),
                listOf(ProjectExistenceCheckUpdater(FileSystem.SYSTEM, scope), AvailableToolLaunchMethodUpdater(MutableStateFlow(available), scope)),
                emptyList(),
                ProjectRefreshTriggerImpl(),
            )
            // The updaters work asynchronously, so the test waits up to 10 s for any launch
            // method, then reads the sorted list from that same state.
            val methods = withTimeout(10_000) { manager.state.first { it.sortedLaunchMethods(project.id).isNotEmpty() } }.sortedLaunchMethods(project.id)
            // Exactly one method, install and open, with id install-demo-ide, for the Demo IDE's
            // type.
            assertEquals(listOf<LaunchMethod>(AvailableToolInstallAndOpenProject(LaunchMethodId("install-demo-ide"), type)), methods)
        } finally {
            standIn.stop()
            scope.cancel()
        }
    }
}

/** The feed stand-in's Demo IDE as the one available tool. */
internal fun demoIdeAvailable(feedUrl: String): AvailableTools {
    // Decodes the whole feed and keeps the first item of type demo-ide; first throws if the feed
    // has none.
    val item = RawFeedV1Decoder().decode(URI(feedUrl).toURL().openStream()).result.feedItems.first { it.applicationType.value == "demo-ide" }
    val build = ToolBuild.of(item, null, DefaultApplicationQuality, MaxApplicationMajorVersion)
    // One tool with one version, which has one build, and no extra entries; the false flag and the
    // current time are passed as they stand.
    return AvailableTools(mapOf(item.applicationType to ToolWithVersions(build.tool, listOf(VersionWithBuilds(build.version, listOf(build.build))), emptySet())), false, Clock.System.now())
}
