package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.common.io.FileSize
import kotlinx.coroutines.flow.StateFlow

/**
 * What the manager is doing is exposed through status, and what it has gathered through state. A
 * collector of one flow does not see changes to the other.
 */
interface DiskUsageManager {

    /**
     * Represents the current status of the disk usage manager
     */
    sealed class Status {
        /**
         * The disk usage manager is not doing anything
         */
        data object Idle : Status()

        /**
         * The disk usage manager is gathering disk usage information
         */
        data object Scanning : Status()

        /**
         * The disk usage manager is deleting some of the disk usages
         *
         * @property target represents what is currently being cleaned up
         * @property directoryCount represents how many directories are being deleted in the given target
         * @property totalSize total disk usage that will be freed in the given target, may be `null`
         */
        class Cleaning(
            val target: Target,
            val directoryCount: Int,
            val totalSize: FileSize?
        ) : Status() {
            /**
             * Each value matches one cleanUp function and one component of DiskUsage, so adding a
             * category means extending all three.
             */
            enum class Target {
                DOWNLOAD_CACHE, LEFTOVER_IDE_DIRECTORIES, BACKUP_DIRECTORIES
            }
        }
    }

    /**
     * The current status of the disk usage manager.
     */
    val status: StateFlow<Status>

    /**
     * The known disk usages.
     */
    val state: StateFlow<DiskUsage>

    /**
     * Gathers disk usages and updates [state].
     *
     * @param force forces the update
     */
    suspend fun update(force: Boolean)

    /**
     * Cleans up the download cache.
     *
     * @param force forces the clean-up
     */
    suspend fun cleanUpDownloadCache(force: Boolean)

    /**
     * Cleans up the leftover directories of the given [LeftoverTool].
     *
     * @param leftoverTool which leftover directories to clean up, `null` by default.
     */
    suspend fun cleanUpLeftoverDirectories(leftoverTool: LeftoverTool? = null)

    /**
     * Cleans up the backup directories.
     *
     * @param force forces the clean-up
     */
    suspend fun cleanUpBackups(force: Boolean)
}
