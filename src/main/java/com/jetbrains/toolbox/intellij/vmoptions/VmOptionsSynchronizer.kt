package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * Collects channels whose VM options need updating and applies them together in one pass.
 */
interface VmOptionsSynchronizer {

    /**
     * Requests to update VM options of the tool-channel.
     *
     * @param channelId The ID of channel of the tool, whose vmoptions should be updated
     */
    fun requestSynchronization(channelId: ChannelId)

    /**
     * Updates VM options of all channels requested via [requestSynchronization].
     */
    fun synchronize()
}
