/*
 * Implements LaunchRestrictionManager as a no-op: the published prohibition map starts empty, and
 * neither prohibitLaunch nor allowLaunch updates it or has any other effect.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.StateFlow

class EmptyLaunchRestrictionManager: LaunchRestrictionManager {
    override val isLaunchProhibited: StateFlow<Map<ChannelId, Set<LaunchRestrictionManager.LaunchProhibitionReason>>> = SingleStateFlow(emptyMap())

    override fun prohibitLaunch(channelId: ChannelId, reason: LaunchRestrictionManager.LaunchProhibitionReason) {

    }

    override fun allowLaunch(channelId: ChannelId, reason: LaunchRestrictionManager.LaunchProhibitionReason?) {

    }
}
