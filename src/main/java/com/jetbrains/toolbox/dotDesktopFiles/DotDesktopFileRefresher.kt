package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolIconSideEffect
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * One of the requirements is to make sure that a .desktop file exists for every tool instance.
 * This handler is responsible for creating and updating .desktop files.
 */
class DotDesktopFileRefresher(
    private val availableTools: StateFlow<AvailableTools>,
    private val dotDesktopAccessor: DotDesktopAccessor,
    private val imageManager: ImageManager,
    private val toolScanner: LocalToolScanner,
    private val dotDesktopFileCommonPath: Path,
    private val dotDesktopIconsCachePath: Path,
    private val fileSystem: FileSystem,
) : OsIntegration, ToolRefreshHandler {
    /**
     * Declared to run after ToolIconSideEffect handling.
     */
    override val runAfter: Collection<SideEffect> = listOf(ToolIconSideEffect)

    /**
     * Update or create .desktop file for the tool.
     * 1. Update icon
     *     - if there is a bundled icon (or a regular one), look it up in the image manager
     *     - otherwise take the icon found by scanning the installation directory
     *     - otherwise write the icon to the icons directory if necessary
     *     - store its path in the .desktop file
     * 2. Update .desktop file
     *     - write the entries to the .desktop file
     *     - delete the previous cached icon if it was replaced
     */
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        // Without a launch command there is nothing for Exec, so the tool is returned unchanged
        // and no file is written.
        val launchCommand = toolInstance.launchCommand ?: return toolInstance

        val dotDesktopFileChannelExtension = toolInstance.channel.dotDesktopFileChannelExtension
            ?: return toolInstance

        // Nothing is written unless a file name was assigned to the channel.
        val dotDesktopFileName = dotDesktopFileChannelExtension.dotDesktopFileName ?: return toolInstance
        val dotDesktopFilePath = dotDesktopFileCommonPath.resolve(dotDesktopFileName)
        val bundledIcon = toolInstance
            .tool
            .bundledIcon ?: toolInstance.tool.icon

        // Icon priority is the cached image of the bundled or regular icon, then the icon found by
        // scanning the installation directory, then one written to the icons cache.
        val iconInCache: Path? = bundledIcon?.let { imageManager.getPathOrNull(it) }
            ?: toolScanner.scanTool(toolInstance.channel.installationDirectory)?.iconPath

        val tool = availableTools.value.get(
            toolInstance.tool.toolId,
            toolInstance.tool.versionName,
            toolInstance.tool.buildNumber
        )

        val newIconPath = iconInCache ?: fileSystem.writeIconIfNecessary(
            imageManager = imageManager,
            dotDesktopIconsCachePath = dotDesktopIconsCachePath,
            toolInstance = toolInstance,
            dotDesktopFileName = dotDesktopFileName
        )

        // Feed-derived entries are omitted entirely when the build is not found in the feed.
        val additionalDotDesktopEntries = buildMap {
            newIconPath?.let {
                put("Icon", it.toString())
            }
            tool?.let {
                put("Comment", it.tool.description)
                it.build.startupWmClass?.let { wmClass -> put("StartupWMClass", wmClass) }
                // Extra entries go last, so they override Comment and StartupWMClass.
                putAll(it.build.dotDesktopExtraEntries)
            }
        }

        // Map plus lets the right side win, so additional entries override the defaults. For
        // example, an extra "Categories" entry replaces "Development;IDE;".
        val newDotDesktopEntries = mapOf(
            "Name" to displayNameWithVersion(toolInstance.channel, toolInstance.tool),
            "Exec" to "\"$launchCommand\" %u",
            "Version" to "1.0",
            "Type" to "Application",
            "Categories" to "Development;IDE;",
            "Terminal" to "false",
        ) + additionalDotDesktopEntries

        // The returned "Icon" value is treated as the previously stored icon path.
        val previousIconPath = dotDesktopAccessor
            .ensureDotDesktopFile(dotDesktopFilePath, newDotDesktopEntries)["Icon"]?.toPath()

        // Only an icon replaced by a different one, and only one inside the icons cache, is
        // deleted. Icons elsewhere are never removed.
        if (previousIconPath != null
            && previousIconPath != newIconPath
            && dotDesktopIconsCachePath.contains(previousIconPath)
        ) {
            fileSystem.delete(previousIconPath)
        }

        return toolInstance
    }
}
