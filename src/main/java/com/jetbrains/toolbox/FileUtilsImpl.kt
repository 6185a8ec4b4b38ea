/*
 * Manages a temporary directory on an okio FileSystem. It creates new temp paths and directories
 * under it, resolves named entries, and deletes paths asynchronously in the given coroutine scope.
 * At construction it lists what the directory already holds. A later retain call deletes those
 * leftovers except the retained paths, then clears the list, so a second retain deletes nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.forceDeleteRecursively
import com.jetbrains.toolbox.common.io.getTempDirectory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class FileUtilsImpl(private val tempDirectory: Path,
                    private val fileSystem: FileSystem,
                    private val coroutineScope: CoroutineScope
) : FileUtils {
    /**
     * Holds the directory's entries as of construction, or an empty list if it cannot be listed.
     */
    private var leftovers = (fileSystem.listOrNull(tempDirectory) ?: emptyList())

    override fun createTempDirectory(prefix: String): Path {
        return newTempPath(prefix).also {
            fileSystem.createDirectories(it)
        }
    }

    override fun newTempPath(prefix: String): Path {
        return fileSystem.getTempDirectory(tempDirectory, prefix)
    }

    override fun getTempDirectory(name: String) = tempDirectory.resolve(name)
    override fun asyncDelete(path: Path) = asyncDelete(listOf(path))

    // Deletes every path; the result is true only if all deletions succeeded
    private fun asyncDelete(paths: List<Path>) = coroutineScope.async {
        paths.fold(true) { acc, p ->
            when (tempDirectory.contains(p)) {
                true -> Logger.debug("Removing temp path '$p'")
                false -> Logger.info("Removing path '$p'")
            }
            // Runs the deletion before combining it with acc, so an earlier failure does not skip
            // later deletions.
            fileSystem.forceDeleteRecursively(p) && acc
        }
    }

    override fun retain(paths: Collection<Path>) {
        Logger.info("Retained the following ${paths.size} path(s): $paths")
        asyncDelete(leftovers - paths)
        leftovers = emptyList()
    }
}
