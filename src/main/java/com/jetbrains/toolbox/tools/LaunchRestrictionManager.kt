/*
 * Exposes, as a StateFlow, the set of reasons that currently block launching for each channel;
 * prohibitLaunch adds a reason, and allowLaunch removes one reason or all of them.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.StateFlow

interface LaunchRestrictionManager {
    val isLaunchProhibited: StateFlow<Map<ChannelId, Set<LaunchProhibitionReason>>>

    fun prohibitLaunch(channelId: ChannelId, reason: LaunchProhibitionReason)

    fun allowLaunch(channelId: ChannelId, reason: LaunchProhibitionReason? = null)

    enum class LaunchProhibitionReason {
        CONFIGURING_BY_ENTERPRISE
    }
}
