package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

/**
 * Package extractor that does not support stripping directories.
 */
@VisibleForTesting
interface NonStrippingExtractor {
  fun getSupportedArchiveExtensions(): Set<FileExtension>
  /**
   * Unpacks archive into destinationDirectory as it is; StrippingExtractor removes leading
   * directories afterwards.
   */
  suspend fun extract(archive: Path, destinationDirectory: Path)
}
