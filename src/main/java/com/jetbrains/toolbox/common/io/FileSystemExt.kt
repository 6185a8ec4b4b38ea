/*
 * Adds okio FileSystem helpers for permission checks, Mac app bundle lookup, recursive size totals
 * and canonicalization. Each permission getter and setter calls into java.nio or java.io. Before
 * doing so, it rejects the main thread and then any file system other than FileSystem.SYSTEM,
 * whether used directly or through ForwardingFileSystem wrappers. Size and canonicalization
 * failures are logged rather than thrown.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import okio.FileSystem
import okio.ForwardingFileSystem
import okio.Path
import org.tinylog.kotlin.Logger

fun FileSystem.isSystem(): Boolean {
    // Unwraps forwarding layers recursively, so a wrapper around a wrapper around SYSTEM still
    // counts as system.
    return this == FileSystem.SYSTEM || (this is ForwardingFileSystem && delegate.isSystem())
}

fun FileSystem.isWritable(file: Path): Boolean {
    assertNotMainThread()
    // The function's own name makes the failure read "isWritable(..) extension supports only
    // FileSystem.SYSTEM".
    requireSystemFS(::isWritable.name)
    return java.nio.file.Files.isWritable(file.toNioPath())
}


fun FileSystem.isReadable(file: Path): Boolean {
    assertNotMainThread()
    requireSystemFS(::isReadable.name)
    return java.nio.file.Files.isReadable(file.toNioPath())
}
fun FileSystem.isExecutable(file: Path): Boolean {
    assertNotMainThread()
    requireSystemFS(::isExecutable.name)
    return java.nio.file.Files.isExecutable(file.toNioPath())
}

fun FileSystem.setReadable(file: Path, readable: Boolean, ownerOnly: Boolean) {
    assertNotMainThread()
    requireSystemFS(::setReadable.name)
    file.toFile().setReadable(readable, ownerOnly)
}

fun FileSystem.setWritable(file: Path, writable: Boolean, ownerOnly: Boolean) {
    assertNotMainThread()
    requireSystemFS(::setWritable.name)
    file.toFile().setWritable(writable, ownerOnly)
}

fun FileSystem.setExecutable(file: Path, executable: Boolean, ownerOnly: Boolean = true) {
    assertNotMainThread()
    requireSystemFS(::setExecutable.name)
    file.toFile().setExecutable(executable, ownerOnly)
}

private fun FileSystem.requireSystemFS(methodName: String) {
    require(isSystem()) { "$methodName(..) extension supports only FileSystem.SYSTEM" }
}

fun FileSystem.getMacAppUnderDirectory(directory: Path): Path? {
    // A path already ending in .app is returned without checking that it exists or is a directory.
    if (directory.name.endsWith(".app")) {
        return directory
    }
    // Yields null when the directory can't be listed, holds no .app directory, or holds two or
    // more.
    return listOrNull(directory)?.singleOrNull {
        it.name.endsWith(".app") && metadata(it).isDirectory
    }
}

/**
 * Recursively calculates the size of a file or directory at the given [path].
 *
 * - If the path refers to a **file**, its size is returned immediately.
 * - If it refers to a **directory**, the size it occupies plus all its children are returned
 *   (including subdirectories) recursively.
 *
 * The size reported here is the one from [FileMetadata.size].
 *
 * Missing metadata or unreadable entries are treated as 0 bytes.
 */
fun FileSystem.calculateSizeRecursively(path: Path): FileSize {
    val metadata = metadataOrNull(path)
    if (metadata == null) {
        Logger.debug { "Failed to get metadata for $path, assuming zero size" }
        return 0.bytes
    }

    // Any other kind of entry contributes zero and is never descended into.
    if (!metadata.isDirectory && !metadata.isRegularFile) {
        Logger.debug { "$path is neither a directory nor a regular file, assuming zero size" }
        return 0.bytes
    }

    val ownSize = metadata.size?.bytes ?: run {
        Logger.debug { "Failed to get size for $path, assuming zero size" }
        0.bytes
    }

    // A regular file or an unlistable directory yields an empty list, which ends the recursion
    // there.
    val children = listOrNull(path).orEmpty()

    val childSizes = children.map { calculateSizeRecursively(it) }

    // A directory reporting 4096 bytes that holds files of 100 and 200 totals 4396.
    return ownSize + childSizes.sum()
}

val Long.bytes: FileSize
    get() = FileSize(this)

val Int.bytes: FileSize
    get() = FileSize(this.toLong())

fun Iterable<FileSize>.sum(): FileSize {
    return sumOf { it.bytes }.bytes
}

fun FileSize?.orZero(): FileSize {
    return this ?: FileSize.ZERO
}

fun FileSystem.canonicalizeOrNull(path: Path): Path? {
    return try {
        canonicalize(path)
    } catch (e: Exception) {
        Logger.error(e, "Failed to canonicalize $path")
        null
    }
}
