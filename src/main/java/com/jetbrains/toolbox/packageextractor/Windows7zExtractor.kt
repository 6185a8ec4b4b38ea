/*
 * Extracts tar.gz, tgz and exe archives by running an external 7-Zip executable on the archive.
 * For exe inputs it then deletes a `$PLUGINSDIR` directory if extraction left one in the
 * destination.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.common.io.extensionWithoutDot
import com.jetbrains.toolbox.interop.ProcessRunner
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

/** Windows-specific archive extractor that delegates to the 7-Zip executable. */
@VisibleForTesting
class Windows7zExtractor(
  private val fileSystem: FileSystem,
  private val processRunner: ProcessRunner,
  private val sevenZipLocator: SevenZipLocator
) : NonStrippingExtractor {
  override fun getSupportedArchiveExtensions(): Set<FileExtension> =
    setOf(FileExtension("tar.gz"), FileExtension("tgz"), FileExtension("exe"))

  override suspend fun extract(archive: Path, destinationDirectory: Path) {
    val exePath = sevenZipLocator.executablePath
    // `x` keeps full paths and `-y` answers every prompt with yes. 7-Zip expects `-o` joined to
    // the output path with no space.
    val arguments = listOf("x", "-y", "-o$destinationDirectory", archive.toString())
    processRunner.runProcessCancellable(exePath, arguments)

    if (archive.extensionWithoutDot == "exe") {
      // handle the case when the exe is an NSIS archive
      val pluginsDir = destinationDirectory / "\$PLUGINSDIR"
      // metadataOrNull gives null for a missing path, so only an existing directory is deleted.
      if (fileSystem.metadataOrNull(pluginsDir)?.isDirectory == true) {
        fileSystem.deleteRecursively(pluginsDir)
      }
    }
  }
}
