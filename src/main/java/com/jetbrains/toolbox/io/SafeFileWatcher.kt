/*
 * Forwards the wrapped FileWatcher's events and turns watch and stop requests for file paths into
 * provider take and release calls on each path's parent directory. These calls run in coroutines
 * launched in the given scope, and a shared mutex keeps them from running at the same time.
 */
package com.jetbrains.toolbox.io

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Path
import org.tinylog.kotlin.Logger

class SafeFileWatcher(watcher: FileWatcher, private val provider: DirectoryWatcherProvider, private val coroutineScope: CoroutineScope) :
    FileSystemWatcher {
    override val events: SharedFlow<FileSystemWatcher.Event> = watcher.events

    private val lock: Mutex = Mutex()

    override fun watch(vararg paths: Path) {
        log("Adding watch for", *paths)
        // The call returns before any watcher is taken.
        coroutineScope.launch {
            lock.withLock {
                // Directory watchers are held on the parent directories of the given paths
                paths.mapNotNull { it.parent }.forEach { provider.takeWatcher(it) }
            }
        }
    }

    override fun stopWatching(vararg paths: Path) {
        log("Removing watch for", *paths)
        coroutineScope.launch {
            lock.withLock {
                // Paths without a parent, such as a root, are skipped, just as in watch.
                paths.mapNotNull { it.parent }.forEach { provider.releaseWatcher(it) }
            }
        }
    }

    private fun log(message: String, vararg paths: Path) {
        // For example, five paths give one debug line saying "5 paths" and then each path at trace
        // level.
        if (paths.size <= 3) {
            paths.forEach {
                Logger.debug("$message '$it'")
            }
        } else {
            Logger.debug("$message ${paths.size} paths")
            paths.forEach {
                Logger.trace("$message '$it'")
            }
        }
    }
}
