/*
 * Checks downloaded patch files in the order the state lists them and stops at the first failure.
 * Each file must exist as a regular file, match the patch's download size and pass the checksum
 * check. After a size or checksum failure, every listed file is deleted before VerificationFailed
 * is returned.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolPatch
import kotlin.reflect.KClass
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class PatchVerificationStateWorker(
  private val fileSystem: FileSystem
) : ChannelStateWorker<ChannelState.PatchVerifying> {

  override val state: KClass<ChannelState.PatchVerifying> = ChannelState.PatchVerifying::class

  override suspend fun handle(state: ChannelState.PatchVerifying): ChannelEvent {
    for ((patch, file) in state.patches) {
      val metaData = fileSystem.metadataOrNull(file)
      // A missing file or a non-regular file returns failure without deleting the other files.
      if (metaData == null || !metaData.isRegularFile) {
        Logger.error("File $file doesn't exist or is not a regular file")
        return ChannelEvent.VerificationFailed
      }

      // An unknown size counts as a mismatch.
      if (metaData.size == null || metaData.size!! != patch.downloadSize) {
        Logger.error("Verification failed due to file size mismatch: expected ${patch.downloadSize} actual ${metaData.size}")
        removeFiles(state.patches)
        return ChannelEvent.VerificationFailed
      }

      verifyChecksums(fileSystem, file, patch.checksums)
        .takeUnless { it == ChannelEvent.VerificationSuccessful }
        ?.let {
          removeFiles(state.patches)
          return it
        }
    }
    return ChannelEvent.VerificationSuccessful
  }

  /**
   * Deletes every listed file, including ones that already passed; a failed delete is logged and
   * the rest are still tried.
   */
  private fun removeFiles(patches: List<Pair<ToolPatch, Path>>) {
    patches.forEach { (_, file) ->
      try {
        fileSystem.delete(file)
      } catch (e: Exception) {
        Logger.error(e, "Failed to delete $file")
      }
    }
  }

}
