package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Keeps track of the known diskUsage and has some utilities to report about it.
 * Not all components of diskUsage might be known at a given time.
 *
 * @property downloadCache disk usage of the download cache being used by Toolbox.
 * @property leftoverIDEDirectories disk usage of [LeftoverIDEDirectoryProvider]s and the [LeftoverTool] they report.
 * @property backups disk usage of the backup containers, grouped by [ChannelId].
 */
@Serializable
data class DiskUsage(
    val downloadCache: DirectoryDiskUsage? = null,
    val leftoverIDEDirectories: CategoryDiskUsage<LeftoverTool> = CategoryDiskUsage.empty(),
    val backups: CategoryDiskUsage<ChannelId> = CategoryDiskUsage.empty()
) {
    /**
     * @return all of the known directory disk usages
     */
    fun knownDirectoryDiskUsages(): Set<DirectoryDiskUsage> {
        // Collecting into a set means equal entries reported by several categories appear only
        // once.
        val diskUsage = mutableSetOf<DirectoryDiskUsage>()
        diskUsage += leftoverIDEDirectories.knownDirectoryDiskUsages()
        diskUsage += backups.knownDirectoryDiskUsages()

        // A null download cache adds nothing, so the cache is left out until its usage is known.
        @Suppress("RemoveExplicitTypeArguments")
        diskUsage += setOfNotNull<DirectoryDiskUsage>(downloadCache)

        return diskUsage
    }

    /**
     * This collapses entries by path alone, so a directory reported by several categories counts
     * once here.
     */
    fun knownDirectoryPaths(): Set<Path> = buildSet {
        this += leftoverIDEDirectories.knownDirectoryPaths()
        this += backups.knownDirectoryPaths()
        this += setOfNotNull(downloadCache?.path)
    }
}
