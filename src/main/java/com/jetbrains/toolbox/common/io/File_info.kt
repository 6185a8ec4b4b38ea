/*
 * Builds a one-line description of a path: platform metadata when on the system file system, then
 * the size or <dir>, then the path. The metadata formatter is picked lazily, once, by OS. Both
 * formatters log and return null on failure, so info still returns size and path.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.common.platform.OS
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermissions

private val fileMetadata: (java.nio.file.Path) -> String? by lazy { if (OS.isWindows) ::aclFileMetadata else ::posixFileMetadata }

internal fun posixFileMetadata(path: java.nio.file.Path): String? {
    try {
        val posixAttributes = java.nio.file.Files.getFileAttributeView(path, PosixFileAttributeView::class.java).readAttributes()
        val permissions = PosixFilePermissions.toString(posixAttributes.permissions())
        // Produces text shaped like "rw-r--r-- o=<owner> g=<group>".
        return "$permissions o=${posixAttributes.owner().name} g=${posixAttributes.group().name}"
    } catch (e: Exception) {
        Logger.warn(e, "Unable to get POSIX metadata for $path")
        return null
    }
}

internal fun aclFileMetadata(path: java.nio.file.Path): String? {
    try {
        // A null view returns null; only the owner is reported, not the ACL entries.
        val aclView = java.nio.file.Files.getFileAttributeView(path, AclFileAttributeView::class.java) ?: return null
        return "o=${aclView.owner}"
    } catch (e: Exception) {
        Logger.warn(e, "Unable to get ACL metadata for $path")
        return null
    }
}


fun FileSystem.info(path: Path): String {
    val metadata = metadataOrNull(path) ?: return "$path: does not exist"
    // A file whose size is unknown is shown as zero.
    val size = if (metadata.isDirectory) "<dir>" else (metadata.size ?: 0L).humanFileSize()
    val additionalData = if (isSystem()) fileMetadata(path.toNioPath()) else null
    return listOfNotNull(additionalData, size, path).joinToString(" ")
}
