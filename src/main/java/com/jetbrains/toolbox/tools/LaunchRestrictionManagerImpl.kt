/*
 * Stores the prohibition map in a MutableStateFlow and changes it only through update, so each
 * change replaces the whole immutable map in one compare-and-set step.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.LaunchRestrictionManager.LaunchProhibitionReason
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LaunchRestrictionManagerImpl : LaunchRestrictionManager {
    private val _launchProhibited = MutableStateFlow(emptyMap<ChannelId, Set<LaunchProhibitionReason>>())
    override val isLaunchProhibited: StateFlow<Map<ChannelId, Set<LaunchProhibitionReason>>> =
        _launchProhibited.asStateFlow()

    override fun prohibitLaunch(channelId: ChannelId, reason: LaunchProhibitionReason) {
        // Adding a reason that is already present yields an equal map, for example {A} plus A is
        // still {A}, so collectors of the StateFlow receive no new value.
        _launchProhibited.update { list -> list + (channelId to (list[channelId].orEmpty() + reason)) }
    }

    override fun allowLaunch(channelId: ChannelId, reason: LaunchProhibitionReason?) {
        _launchProhibited.update { list ->
            if (reason == null) {
                // A null reason clears every reason for the channel at once.
                list - channelId
            } else {
                val modified = list[channelId].orEmpty() - reason
                // When the last reason for a channel is removed, the channel is dropped from the
                // map, so any key that is present always maps to a non-empty set.
                if (modified.isEmpty()) {
                    list - channelId
                } else {
                    list + (channelId to modified)
                }
            }
        }
    }
}
