/*
 * Extracts toolbox_wpf archives by running the archive itself as a program. It passes the
 * `self-extract` command and the destination, so the archive file must be executable.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.interop.ProcessRunner
import okio.Path
import kotlin.io.path.absolutePathString

/** Windows-specific launcher of the self-extracting TBA archive. */
class WindowsToolboxWpfExtractor(
  private val processRunner: ProcessRunner
) : NonStrippingExtractor {
  override fun getSupportedArchiveExtensions(): Set<FileExtension> =
    setOf(FileExtension("toolbox_wpf"))

  override suspend fun extract(archive: Path, destinationDirectory: Path) {
    val executablePath = archive
    val arguments =
      listOf("self-extract", destinationDirectory.toNioPath().absolutePathString())
    processRunner.runProcessCancellable(executablePath, arguments)
  }
}
