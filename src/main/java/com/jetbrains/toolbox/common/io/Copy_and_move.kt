/*
 * Copies or moves a file or directory tree between okio file systems, which may be the same or
 * different, and retries the whole operation on failure. The public copy and move functions pass a
 * delete flag to the retry loop, which calls the recursive worker. The worker recreates
 * directories and visits each child, and it copies a single file in one of three ways: through NIO
 * when both sides are the system file system, through the file system's own copy when both sides
 * are the same, or by streaming bytes otherwise. In move mode each source path is deleted after
 * its contents are copied. safeAtomicMove tries an atomic move first and falls back to this
 * copy-and-delete.
 */
package com.jetbrains.toolbox.common.io

import java.io.IOException
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption

import okio.FileSystem
import okio.Path
import okio.buffer

import org.tinylog.kotlin.Logger

/**
 * On different file systems it will do copy and delete
 */
private fun copyOrMoveRecursivelyWithRetries(
    sourceFileSystem: FileSystem, sourcePath: Path,
    targetPath: Path, recursiveDelete: Boolean,
    targetFileSystem: FileSystem, retries: Int,
    overwriteExisting: Boolean
) {
    // Runs retries + 1 attempts, so the default of 3 allows four attempts. A retries value of -1
    // runs no attempt at all. From the second attempt on, overwriting is forced, so files a failed
    // attempt left in the target are deleted before they are copied again.
    repeat(retries + 1) { attempt ->
        try {
            copyOrMoveRecursively(
                sourceFileSystem, sourcePath, targetPath,
                recursiveDelete, targetFileSystem, overwriteExisting || attempt > 0
            )
            // This returns from the enclosing function, because repeat is inline, so a successful
            // attempt ends the loop.
            return
        } catch (e: Exception) {
            if (attempt < retries) {
                Logger.debug(e, "Failed on attempt #$attempt. Retrying")
            } else {
                // Earlier failures are only logged at debug level, and just the last one reaches
                // the caller.
                throw e
            }
        }
    }
}

/**
 * On different file systems it will do copy and delete
 */
private fun copyOrMoveRecursively(
    sourceFileSystem: FileSystem,
    sourcePath: Path,
    targetPath: Path,
    recursiveDelete: Boolean,
    targetFileSystem: FileSystem,
    overwriteExisting: Boolean
) {
    try {
        // metadata throws if the source is missing, and the catch below wraps that in an
        // IOException.
        if (sourceFileSystem.metadata(sourcePath).isDirectory) {
            targetFileSystem.createDirectories(targetPath)
            // Each child keeps its name under the target. For example, with source /a, child
            // /a/b.txt and target /t, the child is copied to /t/b.txt.
            sourceFileSystem.list(sourcePath).forEach { subPath ->
                copyOrMoveRecursively(
                    sourceFileSystem,
                    subPath,
                    targetPath / (subPath.relativeTo(sourcePath)),
                    recursiveDelete,
                    targetFileSystem,
                    overwriteExisting
                )
            }
        } else {
            // Creating the parent lets a single file be copied into a directory that does not
            // exist yet.
            targetPath.parent?.let { targetFileSystem.createDirectories(it) }
            // Only file targets are deleted. An existing target directory is kept, and the new
            // contents are merged into it.
            if (overwriteExisting && targetFileSystem.exists(targetPath)) {
                targetFileSystem.delete(targetPath)
            }
            when {
                // Both paths are on the system file system: copy through NIO without following links.
                sourceFileSystem.isSystem() && targetFileSystem.isSystem() ->
                    java.nio.file.Files.copy(
                        sourcePath.toNioPath(),
                        targetPath.toNioPath(),
                        StandardCopyOption.COPY_ATTRIBUTES,
                        LinkOption.NOFOLLOW_LINKS
                    )
                // Same file system: let it copy the file itself.
                sourceFileSystem == targetFileSystem -> sourceFileSystem.copy(sourcePath, targetPath)
                else ->
                    sourceFileSystem.source(sourcePath).buffer().use { source ->
                        targetFileSystem.sink(targetPath, false).buffer().use { sink ->
                            sink.writeAll(source)
                        }
                    }
            }
        }

        // A directory is deleted only after all its children have been moved and deleted, so it is
        // empty by the time delete runs.
        if (recursiveDelete) {
            sourceFileSystem.delete(sourcePath)
        }
    } catch (e: Exception) {
        // Each level of recursion wraps the failure again, so a deep failure carries one message
        // for each enclosing directory.
        val op = if (recursiveDelete) "move" else "copy"
        throw IOException(
            """Failed to $op $sourcePath -> $targetPath
            |  ${sourceFileSystem.info(sourcePath)}
            |  ${targetFileSystem.info(targetPath)}
        """.trimMargin(), e
        )
    }
}

fun FileSystem.copyRecursively(
    sourcePath: Path, targetPath: Path,
    targetFileSystem: FileSystem = this, overwriteExisting: Boolean = false, retries: Int = 3
) {
    copyOrMoveRecursivelyWithRetries(
        this, sourcePath, targetPath, false,
        targetFileSystem, retries, overwriteExisting
    )
}

fun FileSystem.moveRecursively(
    sourcePath: Path, targetPath: Path,
    targetFileSystem: FileSystem = this, overwriteExisting: Boolean = false, retries: Int = 3
) {
    copyOrMoveRecursivelyWithRetries(
        this, sourcePath, targetPath, true,
        targetFileSystem, retries, overwriteExisting
    )
}

/**
 * Only an IOException from atomicMove triggers the fallback, and the fallback stays within this
 * file system.
 */
fun FileSystem.safeAtomicMove(sourcePath: Path, targetPath: Path, overwriteExisting: Boolean = false, retries: Int = 3) {
    try {
        Logger.info("Moving $sourcePath -> $targetPath atomically")
        atomicMove(sourcePath, targetPath)
        Logger.info("Moved $sourcePath -> $targetPath atomically")
    } catch (e: IOException) {
        Logger.info("Atomic move from $sourcePath to $targetPath failed with message <${e.message}>, proceeding with copy-and-delete")
        moveRecursively(sourcePath, targetPath, this, overwriteExisting, retries)
        Logger.info("Copied $sourcePath to $targetPath, deleting $sourcePath")
    }
}

/**
 * The paths go through toNioPath, so they must be on the default system file system. Any existing
 * target is replaced.
 */
fun unsafeRename(sourcePath: Path, targetPath: Path) {
    java.nio.file.Files.move(
        sourcePath.toNioPath(),
        targetPath.toNioPath(),
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING
    )
}
