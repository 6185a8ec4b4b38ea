/*
 * Turns one file into a one-entry tar stream and copies tar streams entry by entry. The first
 * function writes the archive into a pipe from a coroutine launched in the given scope, and the
 * returned stream reads it concurrently. The second re-emits each entry into another output and
 * writes the tar trailer even on failure.
 */
package com.jetbrains.toolbox.docker.io

import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.tinylog.kotlin.Logger

suspend fun Path.asTarArchiveInputStream(
    coroutineScope: CoroutineScope,
    archiveFilePath: String,
    forgetOwnership: Boolean
): TarArchiveInputStream {
    val (input, output) = createPipe(coroutineScope)

    // The write runs in its own coroutine because a pipe's writer blocks once the buffer fills,
    // until the reader drains it.
    coroutineScope.launch(Dispatchers.IO) {
        try {
            TarArchiveOutputStream(output).use { targetTar ->
                Files.newInputStream(this@asTarArchiveInputStream).buffered().use { sourceStream ->
                    val entry = TarArchiveEntry(this@asTarArchiveInputStream)
                    // The entry takes its size from the file but its path inside the archive from
                    // archiveFilePath.
                    entry.name = archiveFilePath

                    // Zeroed ids and empty names keep the local owner out of the entry.
                    if (forgetOwnership) {
                        entry.userId = 0
                        entry.groupId = 0
                        entry.userName = ""
                        entry.groupName = ""
                    }

                    targetTar.putArchiveEntry(entry)

                    sourceStream.copyTo(targetTar)

                    targetTar.closeArchiveEntry()

                    yield()
                }
            }
        } catch (e: Throwable) {
            // The wrapped exception fails the launched coroutine, not this function's caller.
            throw IOException("Error streaming ${this@asTarArchiveInputStream} as a single tar entry $archiveFilePath", e)
        }
    }

    return TarArchiveInputStream(input)
}

suspend fun TarArchiveInputStream.copyTarStreamTo(outputStream: OutputStream): Unit = withContext(Dispatchers.IO) {
    val targetTar = TarArchiveOutputStream(outputStream)
    try {
        var entry = this@copyTarStreamTo.nextTarEntry

        while (entry != null) {
            targetTar.putArchiveEntry(entry)

            // Only file entries with a positive size have data, and copyTo stops at the end of the
            // current entry.
            if (entry.isFile && entry.size > 0) {
                this@copyTarStreamTo.copyTo(targetTar)
            }

            targetTar.closeArchiveEntry()

            yield()

            entry = this@copyTarStreamTo.nextTarEntry
        }
    } catch (e: Throwable) {
        Logger.error(e) { "Error copying tar archive input stream to output stream" }

        // Writing the trailer keeps the output a complete tar before the error is rethrown.
        targetTar.finish()
        throw e
    }

    targetTar.finish()
}
