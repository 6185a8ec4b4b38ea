/*
 * Checks a downloaded package before it is used. The file must exist as a regular file, match the
 * build's download size and pass verifyChecksums. Any failure yields VerificationFailed, and in
 * every case except a missing file the file is also deleted through removeFile.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState

import kotlin.reflect.KClass

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

class VerificationStateWorker(
    private val fileSystem: FileSystem
) : ChannelStateWorker<ChannelState.Verifying> {
    override val state: KClass<ChannelState.Verifying>
        get() = ChannelState.Verifying::class

    override suspend fun handle(state: ChannelState.Verifying): ChannelEvent {
        val metadata = fileSystem.metadataOrNull(state.file)
        if (metadata == null || !metadata.isRegularFile) {
            Logger.error("File ${state.file} doesn't exist or is not a regular file")
            return ChannelEvent.VerificationFailed
        }

        // A size the file system cannot report counts as a mismatch, so it is handled the same way
        // as a wrong size.
        if (metadata.size == null || metadata.size != state.build.build.downloadSize) {
            Logger.error("Verification failed due to file size mismatch: expected ${state.build.build.downloadSize} actual ${metadata.size}")
            return ChannelEvent.VerificationFailed.also {
                // delete the file with the unexpected size
                removeFile(state.file)
            }
        }

        return verifyChecksums(fileSystem, state.file, state.build.build.checksums).also {
            if (it != ChannelEvent.VerificationSuccessful) {
                removeFile(state.file)
            }
        }
    }

    /**
     * Deletion errors are logged and swallowed, so the VerificationFailed result is still
     * returned.
     */
    private fun removeFile(file: Path) {
        try {
            fileSystem.delete(file)
        } catch (e: Exception) {
            Logger.error(e, "Failed to delete $file")
        }
    }
}
