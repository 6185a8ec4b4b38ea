/*
 * Unpacks gzip tarballs by running the tar executable found through the shell environment.
 * Stripping is passed to tar itself instead of moving files afterwards.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.shell.ShellEnvironment
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class UnixTarGzExtractor(
  private val shellEnvironment: ShellEnvironment,
  private val processRunner: ProcessRunner
) : PackageExtractor {

  override val supportedArchiveExtensions: Set<FileExtension>
    get() = setOf(FileExtension("tar.gz"), FileExtension("tgz"))

  override suspend fun extract(archive: Path, destinationDirectory: Path, stripDirectories: Int) {
    // -x extracts, -z decompresses gzip, -f names the archive, and -C switches to the destination,
    // which must already exist.
    val arguments = mutableListOf("-xzf", archive.toString(), "-C", destinationDirectory.toString())
    // A count of zero or less adds no flag; with 2, a/b/file lands as file.
    if (stripDirectories > 0) {
      arguments.add("--strip-components=$stripDirectories")
    }
    // A missing tar fails before any process starts; one output stream is discarded and the other
    // is logged line by line as warnings.
    processRunner.runProcessCancellable(
      shellEnvironment.findExecutable("tar") ?: error("Cannot find tar command"),
      arguments,
      ProcessOutputHandler.Discard,
      ProcessOutputHandler.ReadLineByLine { Logger.warn(it) }
    )
  }
}
