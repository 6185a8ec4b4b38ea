/*
 * Tracks how much disk space the download cache, leftover IDE directories and tool backups take,
 * publishes it as a StateFlow, and deletes those directories on request or on a background
 * schedule. Each public scan or cleanup holds one mutex, and every public cleanup except the
 * empty-leftover early return ends with a rescan through updateUnsafe, so the state matches the
 * disk afterwards. A scan runs three child coroutines, and each one writes its own field of the
 * shared cached DiskUsage. Per-directory results are memoized in diskUsageByPath and reused while
 * a directory's last-modified time is unchanged, so untouched directories are not walked again.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.common.io.sum
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class DiskUsageManagerImpl(
    private val fileSystem: FileSystem,
    private val downloadManager: DownloadManager,
    internal val leftoverIDEDirectoryProvider: LeftoverIDEDirectoryProvider,
    internal val toolManager: ToolManager,
    cacheManager: CacheManager<DiskUsage>,
    coroutineScope: CoroutineScope
) : DiskUsageManager {

    /**
     * Set to Scanning or Cleaning while work runs, and reset to Idle in finally blocks so a
     * failure never leaves it stuck.
     */
    private val _status = MutableStateFlow<DiskUsageManager.Status>(DiskUsageManager.Status.Idle)
    override val status: StateFlow<DiskUsageManager.Status> = _status.asStateFlow()

    /**
     * Backed by the cache manager's flow, so results saved by an earlier run are visible before
     * the first scan.
     */
    internal val _state = cacheManager.cache
    override val state: StateFlow<DiskUsage> = _state.asStateFlow()

    /**
     * kotlinx Mutex is not reentrant, so public methods take it and call the Unsafe variants,
     * which must not lock again; calling update() from inside a locked block would suspend
     * forever.
     */
    private val fileSystemOperationLock = Mutex()

    /**
     * Seeded from the cached state so the first scan after start can reuse unchanged entries; a
     * concurrent map because the three scan coroutines may write to it at the same time.
     */
    private val diskUsageByPath: MutableMap<Path, DirectoryDiskUsage> =
        ConcurrentHashMap(_state.value.knownDirectoryDiskUsages().associateBy { it.path })

    init {
        // The first run comes one minute after construction and later runs come hourly; delay
        // throws on cancellation, which is the only way the loop ends. With false, only a
        // non-forced download cleanup and orphaned-backup deletion happen.
        coroutineScope.launch {
            val cleanupInterval = 1.hours
            delay(1.minutes)

            while (true) {
                cleanUpDownloadCache(false)
                cleanUpBackups(false)
                delay(cleanupInterval)
            }
        }
    }

    internal val downloadCacheDirectory: Path get() = downloadManager.downloadDirectory

    override suspend fun update(ignoreCache: Boolean) = fileSystemOperationLock.withLock {
        updateUnsafe(ignoreCache)
    }

    private suspend fun updateUnsafe(ignoreCache: Boolean) {
        _status.value = DiskUsageManager.Status.Scanning

        try {
            // Waits for all three launches; if one throws, its siblings are cancelled and the
            // exception reaches the catch below.
            coroutineScope {
                launch {
                    val downloadCache = getDiskUsage(downloadCacheDirectory, ignoreCache)
                    _state.update { it.copy(downloadCache = downloadCache) }
                }
                launch {
                    val leftoverIDEDirectories = leftoverIDEDirectoryProvider.leftoverIDEDirectoryPaths
                        .mapValues { (_, dirs) -> dirs.map { getDiskUsage(it, ignoreCache) }.toSet() }
                    _state.update { it.copy(leftoverIDEDirectories = CategoryDiskUsage(leftoverIDEDirectories)) }
                }
                launch {
                    val backups = toolManager.getBackupDirectories()
                        .mapValues { (_, dirs) -> dirs.map { getDiskUsage(it, ignoreCache) }.toSet() }
                    _state.update { it.copy(backups = CategoryDiskUsage(backups)) }
                }
            }

            // Drops memo entries for paths the state no longer reports; this is skipped when any
            // scan branch failed.
            diskUsageByPath.keys.retainAll(_state.value.knownDirectoryPaths())
        } catch (e: Exception) {
            // Rethrows if this coroutine was cancelled, so cancellation propagates instead of
            // being logged as a scan failure.
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Failed to update disk usage")
        } finally {
            _status.value = DiskUsageManager.Status.Idle
        }
    }

    override suspend fun cleanUpDownloadCache(force: Boolean) = fileSystemOperationLock.withLock {
        // The size comes from the last scan and is null if the download cache was never measured.
        _status.value = DiskUsageManager.Status.Cleaning(
            DiskUsageManager.Status.Cleaning.Target.DOWNLOAD_CACHE,
            directoryCount = 1,
            totalSize = _state.value.downloadCache?.size
        )

        try {
            downloadManager.cleanupDownloadDirectory(force)
        } catch (e: Exception) {
            Logger.error(e, "Couldn't clean download cache")
        } finally {
            // Rescans even after a failed cleanup, so status then passes through Scanning before
            // ending at Idle.
            updateUnsafe(false)
        }
    }

    override suspend fun cleanUpLeftoverDirectories(tool: LeftoverTool?) = fileSystemOperationLock.withLock {
        val allDirectorySets = _state.value.leftoverIDEDirectories
        // A null tool means every tool; a tool with no entry yields an empty list.
        val itemsToCleanup = if (tool == null) allDirectorySets.values.flatten() else allDirectorySets[tool].orEmpty()

        if (itemsToCleanup.isEmpty()) {
            val forTool = tool?.let { " for tool $it" }.orEmpty()
            Logger.warn("Can't remove leftover IDE directories$forTool: none found")
            // Returns without changing status or rescanning.
            return@withLock
        }

        _status.value = DiskUsageManager.Status.Cleaning(
            DiskUsageManager.Status.Cleaning.Target.LEFTOVER_IDE_DIRECTORIES,
            directoryCount = itemsToCleanup.size,
            totalSize = itemsToCleanup.map { it.size }.sum(),
        )

        val dirs = itemsToCleanup.map { it.path }

        try {
            dirs
                .forEach { dir ->
                    try {
                        Logger.info("Removing leftover IDE directory $dir")
                        fileSystem.deleteRecursively(dir)
                    } catch (e: IOException) {
                        Logger.error("Can't remove leftover IDE directory $dir: ${e.message}")
                    }
                }
        } catch (e: Exception) {
            Logger.error(e, "Couldn't remove leftover IDE directories")
        } finally {
            updateUnsafe(false)
        }
    }

    override suspend fun cleanUpBackups(includeOwned: Boolean) = fileSystemOperationLock.withLock {
        // cleanUpBackupsUnsafe already resets status to Idle; the rescan then refreshes the
        // backups field.
        cleanUpBackupsUnsafe(includeOwned)
        updateUnsafe(false)
    }

    private suspend fun cleanUpBackupsUnsafe(includeOwned: Boolean) {
        try {
            val ourBackupDisUsages = _state.value.backups.values.flatten()
            val ourBackups = ourBackupDisUsages.map { it.path }.toSet()

            // Orphans are entries under the backup root that the last scan did not attribute to a
            // tool; for example, if the root holds a and b and the state knows only a, then b is
            // deleted. A missing root gives an empty list.
            val backupRootDirs = fileSystem.listOrNull(StandardPaths.toolboxBackupDir).orEmpty()
            val allOrphanedBackups = backupRootDirs.filter { it !in ourBackups }

            if (allOrphanedBackups.isNotEmpty()) {
                _status.value = DiskUsageManager.Status.Cleaning(
                    DiskUsageManager.Status.Cleaning.Target.BACKUP_DIRECTORIES,
                    directoryCount = allOrphanedBackups.size,
                    totalSize = null
                )
                allOrphanedBackups.forEach {
                    try {
                        fileSystem.deleteRecursively(it)
                    } catch (e: IOException) {
                        Logger.warn("Couldn't delete orphan backup directory '$it")
                    }
                }
            }

            // With includeOwned false, only orphans are removed.
            if (!includeOwned) return

            _status.value = DiskUsageManager.Status.Cleaning(
                DiskUsageManager.Status.Cleaning.Target.BACKUP_DIRECTORIES,
                directoryCount = ourBackupDisUsages.size,
                totalSize = ourBackupDisUsages.map { it.size }.sum(),
            )

            ourBackupDisUsages.forEach {
                try {
                    fileSystem.deleteRecursively(it.path)
                } catch (e: IOException) {
                    Logger.warn("Couldn't delete backup directory '${it.path}': ${e.message}")
                }
            }
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Error while cleaning up backup directories")
        } finally {
            _status.value = DiskUsageManager.Status.Idle
        }
    }

    // Awful synchronous disk operations

    internal fun getDiskUsage(directory: Path, ignoreCache: Boolean): DirectoryDiskUsage {
        // Reuse needs a memo entry whose stored time equals the current one. If the directory was
        // missing when measured, DISTANT_PAST was stored, and a still-missing directory now yields
        // null, which does not match, so it is recomputed.
        if (!ignoreCache) {
            val diskUsage = diskUsageByPath[directory]
            if (diskUsage != null && getLastModified(directory) == diskUsage.lastModifiedAt) {
                Logger.debug("Skipping not modified directory $directory")
                return diskUsage
            }
        }

        return doCalculateAndCacheDiskUsage(directory)
    }

    private fun getLastModified(path: Path): Instant? {
        // Null when the path has no metadata, for example when it does not exist.
        return fileSystem.metadataOrNull(path)?.lastModifiedAtMillis?.let { Instant.fromEpochMilliseconds(it) }
    }

    private fun doCalculateAndCacheDiskUsage(directory: Path): DirectoryDiskUsage {
        Logger.info("Calculating directory size at $directory")
        val size = fileSystem.calculateSizeRecursively(directory)

        // DISTANT_PAST stands in for unknown metadata, so the stored entry is never reused while
        // metadata stays unavailable.
        val lastModified = getLastModified(directory) ?: Instant.DISTANT_PAST

        val result = DirectoryDiskUsage(directory, size, lastModified)
        Logger.info("Calculating directory size at $directory done: ${result.size}")
        // Stored even when ignoreCache is true, so a forced scan also refreshes the memo.
        diskUsageByPath[directory] = result
        return result
    }
}
