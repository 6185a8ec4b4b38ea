package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UpdateFilter
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

/** A tool's .desktop file is written (user edits kept) and removed with its cached icon on uninstall. */
class DotDesktopFilesTest {
    private val fs = FileSystem.SYSTEM

    @Test
    fun desktopFileWrittenAndRemoved() = runBlocking<Unit> {
        val dir = Files.createTempDirectory("desktop").toOkioPath()
        val apps = dir / "applications"
        val icons = dir / "icons"
        val mimeUpdates = mutableListOf<Path>()
        // The callback collects the directories passed for MIME updates, so the first write can be
        // checked to report apps.
        val accessor = DotDesktopAccessorImpl(fs) { mimeUpdates += it }
        val file = apps / "jetbrains-idea.desktop"
        val icon = icons / "jetbrains-idea.desktop.icon.svg"
        fs.createDirectories(icons)
        fs.write(icon) { writeUtf8("<svg/>") }

        // The first map holds managed keys and the second holds defaults; the second write below
        // tells the two apart.
        accessor.ensureDotDesktopFile(file, mapOf("Name" to "IDEA 1.0", "Exec" to "\"/opt/idea/bin/idea\" %u", "Icon" to icon.toString(), "MimeType" to "text/x-java;"), mapOf("StartupNotify" to "false"))
        assertEquals("IDEA 1.0", fs.parseDotDesktopFile(file)["Name"])
        assertEquals(listOf(apps), mimeUpdates)

        // A key the user changed that is only a default is kept; a managed key is brought back.
        val edited = fs.read(file) { readUtf8() }.replace("StartupNotify=false", "StartupNotify=true").replace("IDEA 1.0", "Old")
        fs.write(file) { writeUtf8(edited) }
        // Only Name is passed as managed this time, with the same StartupNotify default as before.
        accessor.ensureDotDesktopFile(file, mapOf("Name" to "IDEA 1.0"), mapOf("StartupNotify" to "false"))
        val entries = fs.parseDotDesktopFile(file)
        assertEquals("IDEA 1.0", entries["Name"])
        assertEquals("true", entries["StartupNotify"])

        var iconCacheUpdated = false
        // The first callback marks the icon cache refresh; the second receives MIME update
        // directories into the same list as the accessor's.
        val handler = DotDesktopFileUninstallHandler(apps, icons, fs, { iconCacheUpdated = true }, { mimeUpdates += it })
        // The extension names the desktop file relative to apps, which is where the handler is
        // expected to find and delete it.
        val channel = Channel(updateFilter = UpdateFilter(), installationDirectory = "/opt/idea".toPath(), extensions = listOf(DotDesktopFileChannelExtension("jetbrains-idea.desktop".toPath())))
        val tool = InstalledTool(ApplicationType("IDEA-U"), "IDEA", null, versionName = "1.0", majorVersion = null, buildNumber = BuildNumber("241.1"), ordinalBuildNumber = null, launchCommandDefault = null, supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = true)
        assertEquals(UninstallResult.Success, handler.onUninstall(ToolInstance(channel, tool)))
        assertFalse(fs.exists(file))
        assertFalse(fs.exists(icon))
        assertEquals(true, iconCacheUpdated)
    }
}
