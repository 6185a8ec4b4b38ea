package com.jetbrains.toolbox.project.intellij

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.InstalledToolProjectSource
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy
import kotlin.test.assertEquals

/** P1: an IDE's recentProjects.xml lists its projects, with name, open time and the tool they came from. */
class RecentProjectsTest {
    private inline fun <reified T> noop(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

    @Test
    fun `recent projects of an installed IDE are read, hidden and missing ones left out`(@TempDir dir: File) = runBlocking {
        val project = dir.resolve("work/shop").apply { resolve(".idea").mkdirs(); resolve(".idea/.name").writeText("Shop\n") }
        val options = dir.resolve("config/options").apply { mkdirs() }
        options.resolve("recentProjects.xml").writeText("""
            <application><component name="RecentProjectsManager">
              <option name="additionalInfo"><map>
                <entry key="${project.path}"><value><RecentProjectMetaInfo>
                  <option name="projectOpenTimestamp" value="1765800000000" /></RecentProjectMetaInfo></value></entry>
                <entry key="${dir.resolve("secret").path}"><value><RecentProjectMetaInfo hidden="true" /></value></entry>
              </map></option>
              <option name="recentPaths"><list><option value="${dir.resolve("gone").path}" /></list></option>
            </component></application>""".trimIndent())
        val scanner = IntelliJProjectScanner(noop<IntellijDirectoriesPathResolver>(), noop<ImageManager>(), FileSystem.SYSTEM, OS.Type.Linux)
        val tool = RecentProjectsTool.Installed(ApplicationType("demo-ide"), ChannelId("demo-ide-1"))
        val detected = scanner.detectProjectsFromFile(options.resolve("recentProjects.xml").toOkioPath(), listOf(tool)).single()
        val fsProject = detected.project as FileSystemProject
        assertEquals("Shop", fsProject.name)
        assertEquals(project.toOkioPath(), fsProject.path)
        assertEquals(Instant.fromEpochMilliseconds(1765800000000), fsProject.lastModified)
        assertEquals(ChannelId("demo-ide-1"), (detected.source.single() as InstalledToolProjectSource).channelId)
    }
}
