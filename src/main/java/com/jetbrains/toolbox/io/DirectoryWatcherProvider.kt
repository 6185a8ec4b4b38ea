package com.jetbrains.toolbox.io

import okio.Path

/**
 * Each takeWatcher call is paired with a releaseWatcher call for the same path.
 */
interface DirectoryWatcherProvider {
    /**
     * Takes a directory watcher for the given path.
     */
    suspend fun takeWatcher(path: Path): DirectoryWatcher?

    /**
     * Releases a directory watcher.
     */
    suspend fun releaseWatcher(path: Path)
}
