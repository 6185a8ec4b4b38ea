/*
 * Verifies the backup directory of a BackupVerifying channel state and reports
 * VerificationSuccessful only if the path exists, is a directory and holds at least one entry
 * other than '.DS_Store'. Every other outcome, including I/O and other exceptions, is logged and
 * mapped to VerificationFailed, so handle returns an event instead of throwing an exception.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.BackupVerifying
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.FileSystem
import org.tinylog.kotlin.Logger
import java.io.IOException
import kotlin.reflect.KClass

class BackupVerificationStateWorker(private val fileSystem: FileSystem) : ChannelStateWorker<BackupVerifying> {
    override val state: KClass<BackupVerifying> = BackupVerifying::class

    override suspend fun handle(state: BackupVerifying): ChannelEvent {
        val backupDirectory = state.backupDirectory

        try {
            val metadata = fileSystem.metadataOrNull(backupDirectory)
            if (metadata == null) {
                Logger.info("Backup directory '$backupDirectory' for ${displayNameWithVersion(state.channel, state.tool)} does not exist")
                return ChannelEvent.VerificationFailed
            }
            if (!metadata.isDirectory) {
                Logger.warn("Backup path '$backupDirectory' for ${displayNameWithVersion(state.channel, state.tool)} is not a directory")
                return ChannelEvent.VerificationFailed
            }

            // listOrNull gives null if the directory cannot be listed, and that counts as empty; a
            // directory holding only '.DS_Store' is treated as empty too.
            val hasContent = fileSystem.listOrNull(backupDirectory)?.any { it.name != ".DS_Store" } ?: false
            if (hasContent) {
                return ChannelEvent.VerificationSuccessful
            }
            Logger.info("Backup directory '$backupDirectory' for ${displayNameWithVersion(state.channel, state.tool)} is empty")
            return ChannelEvent.VerificationFailed
        } catch(e: IOException) {
            Logger.error("Verification of backup directory '$backupDirectory' failed: ${e.message}")
            return ChannelEvent.VerificationFailed
        } catch(e: Exception) {
            Logger.error(e, "Verification of backup directory '$backupDirectory' failed")
            return ChannelEvent.VerificationFailed
        }
    }
}
