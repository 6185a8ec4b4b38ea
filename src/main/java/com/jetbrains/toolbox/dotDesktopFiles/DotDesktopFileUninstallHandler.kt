/*
 * Removes the .desktop file named in a tool instance's channel when the tool is uninstalled, and
 * also removes its icon when that icon is in the icon cache directory. The file is parsed before
 * it is deleted so that its Icon and MimeType entries can still be read. The icon-cache and
 * MIME-database callbacks run only after their matching deletions succeed. Failed deletions are
 * logged and do not fail the uninstall.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * This handler is responsible for removing the .desktop file when the tool is uninstalled.
 * It also updates the icon cache and, when the file declares MIME types, the MIME types database.
 */
class DotDesktopFileUninstallHandler(
    private val dotDesktopFileCommonPath: Path,
    private val dotDesktopIconsCachePath: Path,
    private val fileSystem: FileSystem,
    private val updateIconCache: () -> Unit,
    private val updateMimeTypesDb: (Path) -> Unit
) : ToolUninstallHandler {
    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {

        val dotDesktopFileChannelExtension = toolInstance.channel.dotDesktopFileChannelExtension
            ?: return UninstallResult.NotSupported

        val dotDesktopFileName: Path = dotDesktopFileChannelExtension.dotDesktopFileName ?: return UninstallResult.NotSupported
        val dotDesktopFilePath = dotDesktopFileCommonPath.resolve(dotDesktopFileName)
        // A missing file leaves nothing to remove, so the uninstall counts as successful.
        if (!fileSystem.exists(dotDesktopFilePath)) {
           return UninstallResult.Success
        }
        val dotDesktopFile = fileSystem.parseDotDesktopFile(dotDesktopFilePath = dotDesktopFilePath)

        val iconPath = dotDesktopFile["Icon"]?.toPath()
        // Only icons inside the cache directory are deleted; an icon path anywhere else is left
        // alone.
        if (iconPath != null && dotDesktopIconsCachePath.contains(iconPath)) {
            try {
                fileSystem.delete(iconPath)
                updateIconCache()
            } catch (e: Exception) {
                Logger.error(e, "Can't remove icon file: '$iconPath', skipping removing it")
            }
        }

        try {
            fileSystem.delete(dotDesktopFilePath)

            // The MIME database is refreshed for the directory that held the file, and only when
            // the file declared a MimeType entry.
            if (dotDesktopFile["MimeType"] != null) {
                dotDesktopFilePath.parent?.let { updateMimeTypesDb(it) }
            }
        } catch (e: Exception) {
            Logger.error(e, "Can't remove desktop file: '$dotDesktopFilePath', skipping removing it")
            return UninstallResult.Success
        }

        return UninstallResult.Success
    }
}
