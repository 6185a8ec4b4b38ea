/*
 * One launch method, keyed by LaunchMethodId; channelId is private but still takes part in
 * equality, hashing and copies.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.tools.model.ChannelId

data class InstalledToolLaunchMethodViewState(
    val launchMethodId: LaunchMethodId,
    override val name: String,
    override val icon: Image?,
    private val channelId: ChannelId
) : LaunchMethodViewState
