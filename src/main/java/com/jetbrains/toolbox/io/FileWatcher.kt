/*
 * Watches registered directories with the JDK watch service and republishes their create, modify
 * and delete events as a shared flow. A daemon thread started on construction blocks on the
 * service, maps each signalled key back to its root through watchRoots, and emits one event per
 * changed entry. addWatchRoot and removeWatchRoot run on other threads, so every access to the map
 * is synchronized on it.
 */
package com.jetbrains.toolbox.io

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import java.nio.file.FileSystems
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * A watcher for file system events under multiple watch roots.
 */
class FileWatcher {
    /**
     * With no replay and 16 extra slots, tryEmit returns false and the event is dropped once
     * subscribers fall that far behind.
     */
    private val _events = MutableSharedFlow<FileSystemWatcher.Event>(
        extraBufferCapacity = 16
    )

    /**
     * The file system events that occurred for all watch roots.
     *
     * @see addWatchRoot
     * @see removeWatchRoot
     */
    val events = _events.asSharedFlow()

    /**
     * Maps each registration key to the root it came from, so relative event paths can be made
     * full.
     */
    private val watchRoots = mutableMapOf<WatchKey, Path>()
    private val watchService = FileSystems.getDefault().newWatchService()

    init {
        thread(isDaemon = true) {
            while (true) {
                try {
                    while (true) {
                        val watchKey = watchService.take()
                        // Locked because other threads add roots while this one reads.
                        val watchRoot = synchronized(watchRoots) { watchRoots[watchKey] }
                        if (watchRoot == null) {
                            continue
                        }

                        watchKey.pollEvents().forEach { pathEvent ->
                            val changedPath =
                                pathEvent.context() as? java.nio.file.Path ?: return@forEach

                            val type = when (pathEvent.kind()) {
                                StandardWatchEventKinds.ENTRY_CREATE -> FileSystemWatcher.EventType.CREATE
                                StandardWatchEventKinds.ENTRY_MODIFY -> FileSystemWatcher.EventType.CHANGE
                                StandardWatchEventKinds.ENTRY_DELETE -> FileSystemWatcher.EventType.DELETE
                                else -> FileSystemWatcher.EventType.DIRTY
                            }

                            _events.tryEmit(
                                FileSystemWatcher.Event(
                                    type = type,
                                    file = watchRoot.resolve(changedPath.fileName.toString())
                                )
                            )
                        }

                        // Without reset the key is not queued again and later changes under that
                        // root go unreported.
                        watchKey.reset()
                    }
                } catch (ex: InterruptedException) {
                    Logger.warn("Stopping file system watcher")
                    // Interruption while waiting ends the thread for good.
                    break
                }
            }
        }
    }

    fun addWatchRoot(root: Path): Boolean {
        try {
            val path = root.toNioPath()
            synchronized(watchRoots) {
                // Registration throws for a path that is not an existing directory, which the
                // catch turns into false.
                val key = path.register(
                    watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_DELETE
                )

                watchRoots[key] = root
            }
            return true
        } catch (t: Throwable) {
            Logger.error("Failed to register watch root '$root'")
            return false
        }
    }

    fun removeWatchRoot(root: Path) {
        // Matching keys are copied under the lock and cancelled outside it; a root registered
        // twice has both keys cancelled.
        synchronized(watchRoots) { watchRoots.filter { it.value == root } }.keys.forEach {
            try {
                it.cancel()
            } catch (t: Throwable) {
                Logger.error("Failed to unregister watch root '$root'")
            }
        }
    }
}
