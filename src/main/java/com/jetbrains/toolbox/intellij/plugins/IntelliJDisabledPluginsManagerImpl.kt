/*
 * Stores the disabled plugin IDs of one IntelliJ-based tool instance in a disabled_plugins.txt
 * file inside that instance's configuration directory, one ID per line. Each public operation
 * first resolves the file path through the directories resolver and fails with an error if there
 * is none. The read, write or delete then runs under a mutex tied to that path, so coroutines
 * touching the same file take turns. The matches check limits this manager to tools that have an
 * IntelliJ extension.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.getIntellijExtension
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.FileSystem
import okio.Path
import okio.buffer
import okio.use

internal class IntelliJDisabledPluginsManagerImpl(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
) : ToolDisabledPluginsManager {

    /**
     * Mutexes are created lazily, one per path, and are never removed; computeIfAbsent makes two
     * callers for the same path share one lock.
     */
    private val fileMutexes = ConcurrentHashMap<Path, Mutex>()

    private suspend fun getDisabledPluginsPath(toolInstance: ToolInstance): Path? {
        // A null here means no configuration directory was found, and each caller turns that into
        // an error.
        val configurationDirectoryPath = intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(toolInstance)
            ?: return null

        return configurationDirectoryPath.resolve("disabled_plugins.txt")
    }

    override suspend fun removeDisabledPluginsIds(toolInstance: ToolInstance) {
        val disabledPluginsPath = getDisabledPluginsPath(toolInstance) ?: error(
            "Unable to remove disabled plugins file due to the unresolved file path"
        )

        getFileMutex(disabledPluginsPath).withLock {
            if (fileSystem.exists(disabledPluginsPath)) {
                fileSystem.delete(disabledPluginsPath)
            }
        }
    }

    override suspend fun saveDisabledPluginsIds(
        toolInstance: ToolInstance,
        disabledPluginsIds: List<PluginId>
    ) {
        // An empty list returns before the path is resolved, so an existing file is kept as it is;
        // clearing it is done by removeDisabledPluginsIds.
        if (disabledPluginsIds.isEmpty()) return
        val disabledPluginsPath = getDisabledPluginsPath(toolInstance) ?: error(
            "Unable to save disabled plugins ids due to the unresolved file path"
        )
        getFileMutex(disabledPluginsPath).withLock {
            // The path is a file name resolved under the configuration directory, so it has a
            // parent.
            fileSystem.createDirectories(disabledPluginsPath.parent!!)

            // The file is replaced as a whole; IDs [a, b, a] are written as "a\nb", keeping
            // first-seen order and adding no trailing newline.
            fileSystem.sink(disabledPluginsPath)
                .buffer()
                .use { sink ->
                    sink.writeUtf8(
                        disabledPluginsIds
                            .map { it.id }
                            .toSet()
                            .joinToString("\n")
                    )
                }
        }
    }

    override suspend fun getDisabledPluginsIds(toolInstance: ToolInstance): List<PluginId> {
        val disabledPluginsPath = getDisabledPluginsPath(toolInstance) ?: error(
            "Unable to get disabled plugins ids due to the unresolved file path"
        )

        return getFileMutex(disabledPluginsPath).withLock {
            if (fileSystem.exists(disabledPluginsPath)) {
                // The return leaves the inline withLock block, which still releases the mutex; " a
                // \n\nb\n" is read back as [a, b], with duplicates kept.
                return fileSystem.source(disabledPluginsPath).buffer().use {
                    it.readUtf8()
                        .lines()
                        .map { line ->
                            PluginId(line.trim())
                        }
                        .filter {
                            it.id.isNotBlank()
                        }
                }
            } else {
                return emptyList()
            }
        }
    }

    private fun getFileMutex(filePath: Path): Mutex {
        return fileMutexes.computeIfAbsent(filePath) {
            Mutex()
        }
    }

    override fun matches(toolInstance: ToolInstance): Boolean {
        // Matches only tools whose IntelliJ extension lookup returns a value.
        return toolInstance.tool.getIntellijExtension() != null
    }
}
