/*
 * Packs one tool's log directory into a single logs.zip and returns its path, or null when the
 * tool reports no log directory. Unless the caller passes a directory, each call zips into a new
 * temporary directory.
 */
package com.jetbrains.toolbox.ui.freezedetect

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.io.Compressor
import okio.Path

class LocalLogsArchiver(private val fileUtils: FileUtils) {
    fun zipLogs(toolInfo: ToolInfo, dir: Path = createTempDir()): Path? {
        val logsArchiveFile: Path = dir.resolve("logs.zip")
        return Compressor.Zip(logsArchiveFile.toNioPath()).use { out ->
            val logsPath: Path = toolInfo.logsPath ?: return null

            out.addDirectory(logsPath.toNioPath())
            logsArchiveFile
        }
    }

    private fun createTempDir(): Path {
        return fileUtils.createTempDirectory("tbx-freeze")
    }
}
