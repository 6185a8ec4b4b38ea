/*
 * Unpacks an NSIS installer in two 7-Zip passes. The first pass extracts the installer, and
 * everything except $PLUGINSDIR is deleted. The second pass unpacks the bundled app archive found
 * there into the same destination, and then $PLUGINSDIR is removed.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.interop.ProcessRunner
import okio.FileSystem
import okio.Path

class NsisElectronExtractor(
    private val fileSystem: FileSystem,
    private val processRunner: ProcessRunner,
    private val sevenZipLocator: SevenZipLocator
) : NonStrippingExtractor {

    override fun getSupportedArchiveExtensions(): Set<FileExtension> =
        setOf(FileExtension("nsiselectronbuilder"))

    override suspend fun extract(archive: Path, destinationDirectory: Path) {
        val sevenZipExe = sevenZipLocator.executablePath
        // x keeps stored paths, -y answers every prompt with yes, and -o takes the output
        // directory with no space after it.
        processRunner.runProcessCancellable(sevenZipExe, listOf("x", "-y", "-o$destinationDirectory", "$archive"))

        val pluginsDir = destinationDirectory.resolve("\$PLUGINSDIR")
        // This clears the installer's own files so that only the app contents remain after the
        // second pass.
        fileSystem.listOrNull(destinationDirectory)?.forEach {
            if (it != pluginsDir) fileSystem.deleteRecursively(it)
        }

        // app-64.7z wins when both exist; if neither exists, the error lists pluginsDir's
        // contents.
        val appRoot = listOf("app-64.7z", "app-32.7z")
            .asSequence()
            .map { pluginsDir.resolve(it) }
            .firstOrNull { fileSystem.exists(it) }
            ?: error("App root to unpack not found in $pluginsDir. Files there: ${fileSystem.listOrNull(pluginsDir)?.joinToString()}")

        processRunner.runProcessCancellable(sevenZipExe, listOf("x", "-y", "-o$destinationDirectory", "$appRoot"))
        fileSystem.deleteRecursively(pluginsDir)
    }
}
