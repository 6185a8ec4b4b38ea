package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion
import java.io.IOException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * A tool refresh handler that removes backup directories exceeding the configured backup limit.
 *
 * Backups that still exist on disk, belong to a different build than the current tool and are
 * younger than the backup cache TTL are kept, newest first, up to the limit. All other backup
 * directories are removed.
 *
 * @property fileSystem The file system where the backup directories are located.
 * @property clock A clock instance used to determine the current time.
 * @property settings A state flow containing the current [SelfSettings].
 */
public class BackupDirectoryCleaner(
    private val fileSystem: FileSystem,
    private val clock: Clock,
    private val settings: StateFlow<SelfSettings>
) : ToolRefreshHandler {
    /**
     * Removes the backup directories of the given [ToolInstance] that are not preserved.
     *
     * If the backup limit is not positive, no backups are preserved.
     *
     * @param toolInstance The [ToolInstance] whose backup directories will be cleaned up.
     * @return The updated [ToolInstance] without the entries of the removed backup directories.
     */
    override suspend fun onRefresh(
        toolInstance: ToolInstance
    ): ToolInstance {
        val backupOptions = toolInstance.channel.backupOptions
        val toolName = displayNameWithoutVersion(channel = toolInstance.channel, tool = toolInstance.tool)
        // Backups created before this instant are too old to keep. For example, with a TTL of 7
        // days and now at day 10, anything created before day 3 is removed.
        val gracePeriodEnd = clock.now().minus(settings.value.internal.backupCacheTTL)
        // A backup is kept only if its directory exists, it is not the current build and it is
        // within the TTL. The newest ones are taken up to the limit: with a limit of 2 and
        // qualifying backups from days 5, 8 and 9, days 9 and 8 are kept. A limit of zero or less
        // keeps nothing.
        val backupEntriesToPreserve = if (settings.value.backupLimit > 0) {
            backupOptions.entries
                .asSequence()
                .filter { fileSystem.exists(it.directory) }
                .filterNot { it.buildNumber == toolInstance.tool.buildNumber }
                .filterNot { it.createdAt < gracePeriodEnd }
                .sortedByDescending { it.createdAt }
                .take(settings.value.backupLimit)
                .toSet()
        } else emptySet()
        // Missing directories, the current build's backup and expired or surplus entries all end
        // up here.
        val backupEntriesToEliminate = backupOptions.entries - backupEntriesToPreserve
        if (backupEntriesToEliminate.isEmpty()) {
            Logger.debug("No backups to remove for $toolName")
            return toolInstance
        }
        // Only directories that were actually deleted are collected. Entries whose removal failed
        // stay in the channel, so a later refresh tries them again.
        val eliminatedDirectories =
            backupEntriesToEliminate
                .mapNotNull {
                    val directory = it.directory
                    Logger.info("Removing backup directory '$directory' of $toolName, number of backups exceeds limit ${settings.value.backupLimit}")
                    removeBackup(directory, toolName)
                }.toSet()
        // Matching is by directory, so every entry pointing at a removed directory is dropped.
        val remaining = backupOptions.entries
            .filter { !eliminatedDirectories.contains(it.directory) }
            .toSet()
        return toolInstance
            .copy(channel = toolInstance.channel.copy(backupOptions = backupOptions.copy(entries = remaining)))
    }

    /**
     * Removes a backup directory recursively from the file system.
     *
     * This function attempts to delete the specified directory and logs either a success or error message
     * based on the result of the operation.
     *
     * @param directory The path to the backup directory that should be removed.
     * @param toolName The name of the tool associated with the backup directory.
     * @return The path of the directory that was successfully removed, or `null` if removal failed.
     */
    private fun removeBackup(
        directory: Path,
        toolName: String
    ): Path? {
        // Failures are logged and turned into null instead of thrown, so one failed directory does
        // not stop the others from being removed.
        try {
            fileSystem.deleteRecursively(directory)
            Logger.info("Removed backup directory '$directory' of $toolName")
            return directory
        } catch (e: IOException) {
            Logger.error("Can't remove backup directory '$directory' of $toolName, ${e.message}")
        } catch (e: Exception) {
            Logger.error(e, "Can't remove backup directory '$directory' of $toolName")
        }
        return null
    }
}
