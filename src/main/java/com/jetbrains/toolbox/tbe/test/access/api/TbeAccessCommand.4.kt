package com.jetbrains.toolbox.tbe.test.access.api

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.serialization.Serializable

/**
 * Subclasses are encoded polymorphically by serial name, so renaming or moving one breaks decoding
 * of previously encoded commands.
 */
@Serializable
sealed class TbeAccessCommand {
    /**
     * Clean up the download cache
     */
    @Serializable
    data class CleanUpDownloadCache(
        val force: Boolean,
    ) : TbeAccessCommand()

    /**
     * Collect the remote logs of a CodeCanvas dev environment
     */
    @Serializable
    data class CollectCodeCanvasRemoteLogs(
        val devEnvId: String,
        val backendChannelId: ChannelId,
    ) : TbeAccessCommand()
}
