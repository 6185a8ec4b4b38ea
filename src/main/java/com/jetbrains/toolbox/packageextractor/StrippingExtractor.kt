/*
 * Adds directory stripping to a NonStrippingExtractor: it unpacks with that extractor and then
 * lifts the top-level directory contents into the destination, stripDirectories times.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

/**
 * Package extractor that supports stripping directories.
 */
@VisibleForTesting
class StrippingExtractor(
  private val extractor: NonStrippingExtractor,
  private val fileSystem: FileSystem
) : PackageExtractor {

  override val supportedArchiveExtensions: Set<FileExtension>
    get() = extractor.getSupportedArchiveExtensions()

  override suspend fun extract(archive: Path, destinationDirectory: Path, stripDirectories: Int) {
    extractor.extract(archive, destinationDirectory)
    // This runs only after extraction finishes; a count of zero or less changes nothing.
    fileSystem.stripDirectories(destinationDirectory, stripDirectories)
  }
}
