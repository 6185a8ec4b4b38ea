/*
 * Reads key=value lines of a .desktop file into a map, stopping at the first section header other
 * than [Desktop Entry]. A missing file, a file of unknown size or a file over 50,000 bytes gives
 * an empty map before any read. Blank lines and lines starting with '#' are skipped, lines before
 * any header are kept, and a later duplicate key overwrites an earlier one.
 */
package com.jetbrains.toolbox.common

import okio.FileSystem
import okio.Path
import okio.buffer

import org.tinylog.kotlin.Logger

fun FileSystem.parseDesktopFile(path: Path): Map<String, String> {
    val result = mutableMapOf<String, String>()

    val metadata = metadataOrNull(path)
    val fileSize = metadata?.size
    when {
        metadata == null -> {
            Logger.debug("Skipping non-existent .desktop file '$path'")
            return result
        }
        fileSize == null -> {
            Logger.debug("Skipping .desktop file '$path' of unknown size")
            return result
        }
        fileSize > 50_000 -> {
            Logger.debug("Skipping suspiciously large desktop file '$path' of size $fileSize")
            return result
        }
    }

    source(path).buffer().use { source ->
        while (!source.exhausted()) {
            val line = source.readUtf8Line()

            when {
                line == null || line.isBlank() || line.startsWith("#") -> continue
                line.matches(desktopFileSectionRegex) -> {
                    if (line == "[Desktop Entry]") {
                        // ignore, there should be only one anyway
                        continue
                    } else {
                        break
                    }
                }
            }

            // With limit 2, any '=' inside the value is kept: Exec=a=b gives key Exec and value
            // a=b. Lines without '=' are dropped.
            val parts = line.split('=', limit = 2)
            if (parts.size == 2) {
                result[parts[0]] = parts[1]
            }
        }
    }

    return result
}

private val desktopFileSectionRegex = "^\\[(?>(?![\\[\\]])[\\x00-\\x7F])*]\$".toRegex()
