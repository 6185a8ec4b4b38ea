/*
 * Registers Koin singletons for file watching, including a provider that keeps one shared
 * DirectoryWatcher per path, creating it on first request and forwarding each take and release to
 * it under a mutex.
 */
package com.jetbrains.toolbox.io

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Path
import org.koin.dsl.module

val fileWatcherModule = module {
    single { FileWatcher() }
    single<FileSystemWatcher> {
        SafeFileWatcher(
            get(),
            get(),
            get()
        )
    }

    single<DirectoryWatcherProvider> {
        object : DirectoryWatcherProvider {

            private val watchers = mutableMapOf<Path, DirectoryWatcher>()
            /**
             * Guards the map across coroutines; the close callback also takes this lock before
             * removing its entry.
             */
            private val lock = Mutex()

            override suspend fun takeWatcher(path: Path): DirectoryWatcher {
                return lock.withLock {
                    // Repeat calls for the same path reuse the cached watcher, but take() still
                    // runs on every call.
                    watchers.getOrPut(path) {
                        DirectoryWatcher(
                            path,
                            get(),
                            get(),
                            this,
                            // Drops the cached watcher once it closes
                            { lock.withLock { watchers.remove(path) } },
                            get()
                        )
                    }.also { it.take() }
                }
            }

            override suspend fun releaseWatcher(path: Path) {
                lock.withLock {
                    // A path with no cached watcher is ignored.
                    watchers[path]?.release()
                }
            }

        }
    }
}
