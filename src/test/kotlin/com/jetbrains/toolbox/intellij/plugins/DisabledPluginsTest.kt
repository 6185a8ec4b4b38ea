/*
 * Saves, reads and removes an IDE's disabled plugin ids through
 * IntelliJDisabledPluginsManagerImpl. A resolver always gives a config folder under a JUnit
 * temporary directory. The ToolInstance is built by hand with a made-up application type and build
 * number, and many fields are null. The manager takes only the file system and the resolver, so
 * each call finds the file through resolveConfigurationDirectoryPath.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UpdateFilter
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** Plugins disabled for an IDE go to its config folder's disabled_plugins.txt, are read back, and the file goes on reset. */
class DisabledPluginsTest {
    @Test
    fun `disabled plugins are kept in the IDE's config folder and removed on reset`(@TempDir dir: File) = runBlocking {
        val fs = FileSystem.SYSTEM
        // This folder is not created beforehand, so saving must create the missing directories.
        val config = dir.toOkioPath() / "config" / "DemoIDE2026.1"
        // Only the configuration folder resolves. The plugins and logs folders give null.
        val resolver = object : IntellijDirectoriesPathResolver {
            override suspend fun resolveConfigurationDirectoryPath(toolInstance: ToolInstance) = config
            override suspend fun resolvePluginsDirectoryPath(toolInstance: ToolInstance) = null
            override suspend fun resolveLogsDirectoryPath(toolInstance: ToolInstance) = null
        }
        val tool = ToolInstance(Channel(updateFilter = UpdateFilter(), installationDirectory = dir.toOkioPath() / "demo-ide"),
            InstalledTool(ApplicationType("demo-ide"), "Demo IDE", null, versionName = "2026.1", majorVersion = null, buildNumber = BuildNumber("261.100"),
                ordinalBuildNumber = null, launchCommandDefault = null, supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = true))
        val manager = IntelliJDisabledPluginsManagerImpl(fs, resolver)

        // The list repeats org.demo.a. The file keeps it once, in first-seen order.
        manager.saveDisabledPluginsIds(tool, listOf(PluginId("org.demo.a"), PluginId("org.demo.b"), PluginId("org.demo.a")))
        // The file holds one id per line, with no trailing newline.
        assertEquals("org.demo.a\norg.demo.b", fs.read(config / "disabled_plugins.txt") { readUtf8() })
        // Reading back gives the same two ids, in file order.
        assertEquals(listOf(PluginId("org.demo.a"), PluginId("org.demo.b")), manager.getDisabledPluginsIds(tool))
        // Reset deletes the file rather than leaving it empty.
        manager.removeDisabledPluginsIds(tool)
        assertFalse(fs.exists(config / "disabled_plugins.txt"))
    }
}
