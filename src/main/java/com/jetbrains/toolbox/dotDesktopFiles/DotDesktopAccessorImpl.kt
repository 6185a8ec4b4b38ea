/*
 * Merges desired entries into a .desktop file and rewrites it only when the file is absent, a
 * managed value differs, a managed key is missing or a customizable default has not been added
 * yet. Existing keys outside the managed set keep their values and stop their default from being
 * added. After a write, the MimeType entry decides whether the injected callback refreshes the
 * MIME database of the file's directory.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.common.io.setExecutable
import com.jetbrains.toolbox.common.io.setReadable
import com.jetbrains.toolbox.common.io.setWritable
import okio.FileSystem
import okio.Path
import okio.buffer

class DotDesktopAccessorImpl(private val fileSystem: FileSystem,
                             private val updateMimeTypesDb: (Path) -> Unit) : DotDesktopAccessor {

    override fun ensureDotDesktopFile(dotDesktopFilePath: Path,
                                      updatedDotDesktopEntries: Map<String, String>,
                                      customizableEntries: Map<String, String>): Map<String, String> {
        // A missing file always has to be written.
        var needRewrite = !fileSystem.exists(dotDesktopFilePath)
        val alreadyCustomizedEntries = mutableMapOf<String, String>()
        // Both maps are copied because the steps below change them, and the caller's maps must
        // stay as passed.
        val updatedDotDesktopEntries = updatedDotDesktopEntries.toMutableMap() //local copy
        val customizableEntries = customizableEntries.toMutableMap() //local copy
        val existingDotDesktopEntries = if (fileSystem.exists(dotDesktopFilePath)) {
            fileSystem.parseDotDesktopFile(dotDesktopFilePath).also { existingDotDesktopEntries ->
                existingDotDesktopEntries.forEach { (existingKey, existingValue) ->
                    updatedDotDesktopEntries[existingKey]?.also { updatedValue ->
                        val needToWriteUpdate = existingValue != updatedValue
                        needRewrite = needRewrite || needToWriteUpdate
                    } ?: run {
                        // The key already exists in the file, so its current value is kept and the
                        // default for that key is no longer added.
                        customizableEntries.remove(existingKey)
                        alreadyCustomizedEntries[existingKey] = existingValue
                    }
                }
                if (!needRewrite) {
                    // For example, an existing file {Name=A} and updates {Name=A, Exec=x} differ
                    // in no value, but Exec is missing, so the file is rewritten.
                    needRewrite = updatedDotDesktopEntries.keys.any {
                        !existingDotDesktopEntries.keys.contains(it)
                    }
                }
            }
        } else emptyMap()

        // A customizable entry that is left over is absent from the file, so adding it forces a
        // write.
        if (needRewrite || customizableEntries.isNotEmpty()) {
            val dotDesktopFileContent = buildString {
                // When maps share a key, the value from the right-hand map wins, while the line
                // keeps the position where that key first appeared.
                val allEntries = updatedDotDesktopEntries + alreadyCustomizedEntries + customizableEntries

                appendLine("[Desktop Entry]")
                allEntries.forEach { (key, value) ->
                    appendLine("$key=$value")
                }
            }
            fileSystem.createDirectories(dotDesktopFilePath.parent!!)
            fileSystem.sink(dotDesktopFilePath).buffer().use { it.writeUtf8(dotDesktopFileContent) }
            fileSystem.setReadable(dotDesktopFilePath, true, false)
            fileSystem.setWritable(dotDesktopFilePath, true, true)
            fileSystem.setExecutable(dotDesktopFilePath, true, true)

            if ((updatedDotDesktopEntries["MimeType"]?.let { existingDotDesktopEntries["MimeType"] != it } == true)
                || customizableEntries["MimeType"] != null
            ) {
                updateMimeTypesDb(dotDesktopFilePath.parent!!)
            }
        }
        // These are the entries read before any rewrite, or an empty map when the file did not
        // exist.
        return existingDotDesktopEntries
    }
}
