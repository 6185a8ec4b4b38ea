/*
 * Publishes a state, paired with its channel id, to the producer's channel only if it is a
 * ChannelState. Other State values are dropped.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun ProducerScope<Pair<ChannelId, ChannelState>>.sendChannelState(
    channelId: ChannelId,
    state: State
) {
    if (state is ChannelState) {
        send(channelId to state)
    }
}
