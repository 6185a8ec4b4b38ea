package com.jetbrains.toolbox.common.io

import java.io.IOException

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

/**
 * Try to remove a file or directory, but do not fail or throw an error
 *
 * @return true if a file or a directory is gone from the filesystem, true if the path does not exist
 */
fun FileSystem.forceDeleteRecursively(path: Path): Boolean {
    try {
        this.deleteRecursively(path)
        return true
    } catch (e: IOException) {
        Logger.trace("Failed to delete $path by deleteRecursively")
    }

    // After the bulk delete fails, children are deleted one by one so that as much as possible is
    // removed. A path that is already missing counts as success.
    val childrenDeleted = when (metadataOrNull(path)?.isDirectory) {
        null -> return true
        false -> true
        // The recursive call comes before the && so that every child is tried, even after an
        // earlier one failed.
        true -> list(path).fold(true) { result, childPath -> forceDeleteRecursively(childPath) && result }
    }

    try {
        delete(path)
        return true
    } catch (e: IOException) {
        // Logs only when all children are gone, so one stuck file is not reported again by each
        // parent.
        if (childrenDeleted) {
            Logger.debug("Failed to delete '$path': ${e.message}")
        }
        return false
    }
}
