/*
 * Declares suspend operations for reading and changing per-channel tool settings, with each read
 * exposed as a StateFlow that later updates flow through. Callers observe either the compact map
 * for all channels or one channel's settings. The String overload wraps the text in a ChannelId,
 * calls the nullable overload and maps it through checkNotNull, so a null value there throws
 * IllegalStateException with "Unknown channel" and the id. The setters each take the ChannelId
 * first, then the new value.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.coroutines.flow.mapState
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
     * Provides current settings for the given [channelId]; null while the channel is unknown.
     */
    suspend fun getSettings(channelId: ChannelId): StateFlow<ToolSettings?>

    /** The settings of the channel named by its id text; the channel must be known. */
    suspend fun getSettings(channelId: String): StateFlow<ToolSettings> =
        getSettings(ChannelId(channelId)).mapState { checkNotNull(it) { "Unknown channel $channelId" } }

    suspend fun logsExist(channelId: ChannelId): Boolean

    suspend fun getLogs(channelId: ChannelId): Path?

    suspend fun resetSettings(channelId: ChannelId)

    suspend fun setAutoUpdate(channelId: ChannelId, value: Boolean)

    suspend fun setCustomName(channelId: ChannelId, value: String?)

    suspend fun setUpdateToOption(channelId: ChannelId, variant: Int)

    suspend fun setRunAsAdministrator(channelId: ChannelId, value: Boolean)

    suspend fun setRunInSplitMode(channelId: ChannelId, value: Boolean)

    suspend fun setKeepUsingVersionToggle(channelId: ChannelId, value: Boolean)

    suspend fun setShellLauncherName(channelId: ChannelId, value: String)

    /**
     * xmx is nullable while the directories are required, so all three values are passed together
     * in one call.
     */
    suspend fun setIntelliJSettings(channelId: ChannelId, useDefaultVmOptions: Boolean, xmx: String?, ideDirectories: IDEDirectories)

    suspend fun editVmOptions(channelId: ChannelId)

    companion object {
        // Sealed and extending Throwable, so these errors can be thrown, and a when over them is
        // exhaustive with its two cases.
        sealed class VMOptionsError : Throwable() {
            data object VMOptionsMissing : VMOptionsError() {
                override val message: String
                    get() = "VMOptions file not found"
            }

            /**
             * Carries the path that was looked up, and its message embeds that path.
             */
            data class VMOptionsFileNotFound(val path: Path) : VMOptionsError() {
                override val message: String
                    get() = "File $path doesn't exist"
            }
        }
    }
}
