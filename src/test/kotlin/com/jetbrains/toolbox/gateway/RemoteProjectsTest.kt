/*
 * Checks that remote projects can be listed from the file cache alone. A RemoteProjectCache saved
 * to a temporary file feeds RemoteProjectSource, and both RemoteProjectDetector and
 * RemoteToolLaunchMethodUpdater read from that source. DummyDevEnvironmentManager is the manager,
 * so the single project and its two launch methods must come from the cache.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.project.RemoteProjectCache
import com.jetbrains.toolbox.gateway.project.RemoteProjectDetector
import com.jetbrains.toolbox.gateway.project.RemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteToolLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.model.CachedEnvironmentDto
import com.jetbrains.toolbox.project.LaunchMethodPriority
import com.jetbrains.toolbox.project.RemoteProject
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The projects an agent reported stay listed from the cache, each with the launch methods its host offers. */
class RemoteProjectsTest {
  @Test
  fun `cached remote projects show with their launch methods`(@TempDir dir: Path) {
    // The scope is cancelled after the assertions.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val cache = RemoteProjectCache(dir.toOkioPath() / "remote_projects.json", FileSystem.SYSTEM)
    // launchMethods holds indexes into the environment's method list: 0 is the available a, 1 is
    // the installed b, and 7 has no match.
    val project = CachedEnvironmentDto.Project("p1", "demo", "/home/u/demo", listOf("/home/u/demo"), null, null,
      Instant.parse("2026-01-01T00:00:00Z"), launchMethods = listOf(1, 7, 0))
    cache.save(mapOf(DevEnvironmentId(DevEnvironmentProviderId("ssh"), "box") to CachedEnvironmentDto("ssh", "box", listOf(project), listOf(
      CachedEnvironmentDto.AvailableToolLaunchMethod("a", ApplicationType("IDEA-U"), "IntelliJ IDEA"),
      CachedEnvironmentDto.InstalledToolLaunchMethod("b", RemoteChannelId("ch1"), ApplicationType("IDEA-U"), "IntelliJ IDEA 2026.1", null),
    ))))

    val source = RemoteProjectSource(DummyDevEnvironmentManager(), cache, scope)
    val detected = RemoteProjectDetector(source).state.value.single().project as RemoteProject
    // The project id joins the provider, the environment and the project id with colons.
    assertEquals(listOf("ssh:box:p1", "demo", "/home/u/demo"), listOf(detected.id.id, detected.name, detected.location))

    // Listed order ranks the methods; the index 7 that the host doesn't list is skipped.
    val methods = RemoteToolLaunchMethodUpdater(source, scope).getProjectLaunchMethods(source.projects.value)[detected.id]!!
    // b, listed first, ranks above a; the tie-breakers fit the positions in launchMethods counted
    // down from the end (b at 0 gives 2, a at 2 gives 0), with the skipped 7 still holding
    // position 1; a not-installed tool's method id carries the install- prefix.
    assertEquals(listOf("ssh:box:b" to 2L, "install-ssh:box:a" to 0L), methods.map { it.method.id.id to it.priority.tieBreaker })
    // The top-ranked method's priority type is OTHER.
    assertEquals(LaunchMethodPriority.Type.OTHER, methods.first().priority.type)
    scope.cancel()
  }
}
