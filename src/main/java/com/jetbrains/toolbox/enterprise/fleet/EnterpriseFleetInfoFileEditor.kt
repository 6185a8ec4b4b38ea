/*
 * Saves an EnterpriseFleetInfo as JSON to one fixed path on the injected okio FileSystem, or
 * deletes that file. Both methods catch every Exception and only log it, so callers get no failure
 * signal.
 */
package com.jetbrains.toolbox.enterprise.fleet

import com.jetbrains.toolbox.common.jsonx
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class EnterpriseFleetInfoFileEditor(private val fileSystem: FileSystem, private val enterpriseFleetInfoFilePath: Path) {

    fun saveEnterpriseFleetInfo(info: EnterpriseFleetInfo) {
        try {
            // Parent directories are created only when the file is missing, and a null parent
            // skips this step.
            if (!fileSystem.exists(enterpriseFleetInfoFilePath)) {
                enterpriseFleetInfoFilePath.parent?.let { fileSystem.createDirectories(it) }
            }
            // The sink replaces any existing content, and use closes it even if encoding throws.
            fileSystem.sink(enterpriseFleetInfoFilePath).buffer().use {
                jsonx.encodeToBufferedSink(info, it)
            }

        } catch (ex: Exception) {
            Logger.error(ex, "Unable to save Fleet info file at $enterpriseFleetInfoFilePath")
        }
    }

    fun removeEnterpriseFleetInfo() {
        try {
            if (fileSystem.exists(enterpriseFleetInfoFilePath)) {
                fileSystem.delete(enterpriseFleetInfoFilePath)
            }
        } catch (ex: Exception) {
            Logger.error(ex, "Unable to remove Fleet info at $enterpriseFleetInfoFilePath")
        }
    }

}
