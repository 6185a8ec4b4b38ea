/*
 * Gives a tool instance a fresh icon on each refresh by finding an icon file inside its
 * installation directory, converting it through the image manager and returning a copy of the
 * instance that carries the new icon. Candidate relative paths come from the current
 * available-tools state and are resolved against the channel's installation directory. Only the
 * first candidate that exists on disk is considered. Its modification time is stored in a per-path
 * map kept across calls, so an unchanged file returns the instance as it is.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolIconSideEffect
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import java.util.concurrent.ConcurrentHashMap

class ToolIconRefresher(
    private val imageManager: ImageManager,
    private val fileSystem: FileSystem,
    private val availableTools: StateFlow<AvailableTools>,
) : ToolRefreshHandler {

    override val sideEffects: Collection<SideEffect> = listOf(ToolIconSideEffect)

    /**
     * Last seen modification time for each resolved icon path; entries are only added or replaced,
     * never removed.
     */
    private val pathToLastModifiedMap: ConcurrentHashMap<Path, Instant> = ConcurrentHashMap()

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {

        val iconPaths = iconPathsFromAvailableTools(
            toolInstance.tool.toolId,
            toolInstance.tool.buildNumber
        ).map { toolInstance.channel.installationDirectory.resolve(it) }

        // Null both when no candidate exists and when the first existing one has the same
        // modification time as last recorded.
        val pathToUpdate = firstExistingIfUpdatedOrNull(iconPaths)
        if (pathToUpdate == null) {
            Logger.trace("No bundled icon found for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
            return toolInstance
        }

        Logger.info("Using icon path '$pathToUpdate' for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")

        // The modification time is already recorded before conversion, so a file that fails to
        // convert is not tried again until it changes on disk.
        val icon = when (val imageId = imageManager.convert(pathToUpdate)) {
            null -> {
                Logger.warn("Couldn't process icon at path '$pathToUpdate'")
                return toolInstance
            }

            else -> imageId
        }
        return toolInstance.copy(tool = toolInstance.tool.copy(icon = icon))
    }

    private fun firstExistingIfUpdatedOrNull(paths: Collection<Path>): Path? {
        for (path in paths) {
            Logger.trace("Checking icon at '$path'")
            // A missing file has null metadata, so lastModified is null and the loop moves on to
            // the next candidate.
            val lastModified = fileSystem.metadataOrNull(path)?.lastModifiedAtMillis?.let {
                Instant.fromEpochMilliseconds(it)
            }
            if (lastModified != null) {
                // put returns the old value, or null on first sight, so a path seen for the first
                // time always counts as modified.
                val previousLastModified = pathToLastModifiedMap.put(path, lastModified)
                // Either branch returns, so later candidates are never checked once one exists,
                // even if it is unchanged.
                return if (lastModified != previousLastModified) {
                    Logger.debug("Using modified icon at '$path' (last modified $lastModified, previous last modified $previousLastModified)")
                    path
                } else {
                    Logger.trace(
                        "Not updating the icon at '$path' as it doesn't appear to have " +
                                "been modified"
                    )
                    null
                }
            } else {
                Logger.trace("Icon at '$path' doesn't exist, skipping")
            }
        }
        return null
    }


    private fun iconPathsFromAvailableTools(
        toolId: ApplicationType, buildNumber: BuildNumber
    ): Collection<Path> {
        // An unknown toolId yields no candidates, so no icon is set.
        val toolWithVersions = availableTools.value.tools[toolId]
            ?: return emptySet()
        // A linked set drops icon paths shared by several builds and keeps feed order, which
        // decides the first existing candidate.
        val iconPaths = mutableSetOf<Path>()
        for (version in toolWithVersions.versions) {
            for (build in version.builds) {
                // If the exact build has no icon path, the search goes on and falls back to the
                // icons of the other builds.
                if (build.iconPath == null) continue;

                // If found the exact build number, return the icon for it.
                if (build.id == buildNumber) {
                    // The exact build wins over any icons collected from earlier builds.
                    return listOf(build.iconPath)
                }
                iconPaths.add(build.iconPath)
            }
        }

        return iconPaths
    }

}
