package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.IDEDirectories
import kotlinx.coroutines.flow.StateFlow
import okio.Path

interface ToolSettingsManager {

    /**
     * Provides compact summary of tool settings.
     */
    suspend fun getCompactSettings(): StateFlow<Map<ChannelId, CompactToolSettings>>

    /**
     * Provides current settings for the given [toolId].
     */
    suspend fun getSettings(toolId: String): StateFlow<ToolSettings>

    suspend fun logsExist(toolId: String): Boolean

    suspend fun getLogs(toolId: String): Path

    suspend fun resetSettings(toolId: String)

    suspend fun setAutoUpdate(toolId: String, value: Boolean)

    suspend fun setCustomName(toolId: String, value: String?)

    suspend fun setUpdateToOption(toolId: String, optionOrdinal: Int)

    suspend fun setRunAsAdministrator(toolId: String, value: Boolean)

    suspend fun setRunInSplitMode(toolId: String, value: Boolean)

    suspend fun setKeepUsingVersionToggle(toolId: String, value: Boolean)

    suspend fun setShellLauncherName(toolId: String, value: String)

    suspend fun setIntelliJSettings(toolId: String, autoConnect: Boolean, theme: String?, directories: IDEDirectories)

    suspend fun editVmOptions(toolId: String)

    companion object {
        // Sealed, so handlers can match both cases exhaustively. It extends Throwable so it can be
        // thrown or carried as a failure cause, and each case overrides message because none is
        // passed to the constructor.
        sealed class VMOptionsError : Throwable() {
            data object VMOptionsMissing : VMOptionsError() {
                override val message: String
                    get() = "VMOptions file not found"
            }

            /**
             * Unlike VMOptionsMissing, this case keeps the path so the message can name the file.
             */
            data class VMOptionsFileNotFound(val path: Path) : VMOptionsError() {
                override val message: String
                    get() = "File $path doesn't exist"
            }
        }
    }
}
