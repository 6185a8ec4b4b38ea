package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.model.Channel
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

internal val Channel.dotDesktopFileChannelExtension: DotDesktopFileChannelExtension?
    get() = extensions.filterIsInstance<DotDesktopFileChannelExtension>()
        .firstOrNull()

/**
 * Matches a whole line of ASCII in brackets with no inner brackets, e.g. "[Desktop Entry]" but not
 * "[a[b]".
 */
private val desktopFileSectionRegex = Regex("^\\[(?>(?![\\[\\]])[\\x00-\\x7F])*]$")

/**
 * Purpose-built half-assed .desktop file parser.
 * Files without a known size or larger than 50000 bytes are treated as empty.
 */
internal fun FileSystem.parseDotDesktopFile(dotDesktopFilePath: Path): Map<String, String> {
    val result = mutableMapOf<String, String>()

    val length = metadata(dotDesktopFilePath).size
    if (length == null) {
        Logger.debug("Can't obtain size of '$dotDesktopFilePath', treating the file as empty")
        return result
    }
    // Here, we nearly optimistically parse files no larger than arbitrary 50 kilobytes considering the fact that
    // they are loaded into memory and kept there during function's lifetime
    if (length > 50000L) {
        Logger.debug("The desktop file '$dotDesktopFilePath' is  suspiciously large ($length bytes), treating the file as empty")
        return result
    }

    source(dotDesktopFilePath)
        .buffer()
        .use { source ->
            while (true) {
                val line = source.readUtf8Line() ?: break
                // Only a "#" in the first column marks a comment.
                if (line.startsWith("#") || line.isEmpty()) {
                    continue
                }

                val match = desktopFileSectionRegex.matchEntire(line)
                if (match != null) {
                    // assume the first section implies the following ones and stop parsing
                    // asserting file format correctness is not a tool's job
                    if (line == "[Desktop Entry]") {
                        continue
                    } else {
                        // Any other section ends parsing, so keys from later sections never
                        // override Desktop Entry keys.
                        break
                    }
                }
                // Splits on the first '=' only: "Exec=a=b" gives key "Exec" and value "a=b". Keys
                // are not trimmed, so "Name = x" gives key "Name ".
                val split = line.split('=', limit = 2)
                if (split.size != 2) {
                    continue
                }

                val key = split[0]
                val value = split[1]
                // For a repeated key, the last value wins.
                result[key] = value
            }
        }

    return result
}

internal fun ShellEnvironment.updateMimeTypesCacheDb(path: Path) {
    val udd = findExecutable("update-desktop-database")
    if (udd != null) {
        // The directory is passed as the only argument, and the process is not awaited.
        Processes.forkProcessNoWait(udd, listOf(path.toString()))
    } else {
        Logger.debug("update-desktop-database not found")
    }
}
