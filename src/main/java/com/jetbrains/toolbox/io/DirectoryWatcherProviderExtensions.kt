@file:JvmName("DirectoryWatcherProviderKt")

package com.jetbrains.toolbox.io

import okio.Path

/**
 * A helper function for using a watcher for the duration of execution of the given code block.
 */
suspend fun DirectoryWatcherProvider.usingWatcher(path: Path, block: suspend (DirectoryWatcher?) -> Unit) {
    val directoryWatcher = takeWatcher(path)
    // The watcher is released after normal return and after any throwable, which is rethrown
    // unchanged.
    try {
        block(directoryWatcher)
    } catch (t: Throwable) {
        releaseWatcher(path)
        throw t
    }

    releaseWatcher(path)
}
