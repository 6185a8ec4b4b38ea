package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.image.fileExtension
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.image.ImageManager
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Returns the icon path to reference from the desktop entry, or null when the tool has no icon or
 * it cannot be resolved.
 */
internal fun FileSystem.writeIconIfNecessary(
    imageManager: ImageManager,
    dotDesktopIconsCachePath: Path,
    toolInstance: ToolInstance,
    dotDesktopFileName: Path,
): Path? {
    // This code is responsible for copying icons from the Toolbox tools directory to ~/.lcoal/share/icons
    // this is done so XDG supporting desktop environments such as GNOME can show an icon for a particular entry
    // and appear more like a native app.
    // In certain situations, this can lead to duplication of an icon which is located in Toolbox tools directory, but
    // that can be accepted as a small price to pay to keep icons working reliably regardless of where the Toolbox
    // tools directory is located.
    // Therefore, try hard enough to not to copy an icon multiple times.
    // Also, note that `image` can be an SVG image
    // that doesn't need to be rasterized to PNG or otherwise converted

    val icon = toolInstance.tool.icon ?: return null
    val feedIcon = imageManager.resolve(icon) ?: return null

    // The cache name is the desktop file name plus ".icon", with the image type's extension
    // applied by appendTo.
    val iconFile = dotDesktopIconsCachePath
        .resolve(
            feedIcon.type.fileExtension.appendTo(
                "${
                    dotDesktopFileName.toString()
                }.icon"
            )
        )

    // The existing copy is read only to compare it, so an unchanged icon is never rewritten.
    val iconFileData = if (exists(iconFile)) {
        source(iconFile)
            .buffer()
            .use { it.readByteArray() }
    } else {
        null
    }

    if (iconFileData == null || !iconFileData.contentEquals(feedIcon.bytes)) {
        // Directories are created only when a write is needed.
        createDirectories(dotDesktopIconsCachePath)
        sink(iconFile)
            .buffer()
            .use { it.write(feedIcon.bytes) }
    }
    // The path is returned whether or not the file was rewritten.
    return iconFile
}

internal fun ShellEnvironment.updateIconCache() {
    val uic = findExecutable("update-icon-caches")
    if (uic != null) {
        // The process is not awaited, so a failure there never blocks or fails the caller.
        Processes.forkProcessNoWait(uic, listOf("-f"))
    } else {
        Logger.debug("update-icon-caches not found")
    }
}
