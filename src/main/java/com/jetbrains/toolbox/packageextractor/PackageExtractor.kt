package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import okio.Path

interface PackageExtractor {

    /**
     * Get supported archive types as file extensions (without leading dot).
     */
    val supportedArchiveExtensions: Set<FileExtension>

    /**
     * stripDirectories is the number of leading path levels removed after unpacking.
     */
    suspend fun extract(archive: Path, destinationDirectory: Path, stripDirectories: Int)
}
