/*
 * Holds what the install footer shows: the install text, the target distribution, and a channel
 * and progress that may be null.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState

data class ToolInstallFooterViewState(
    val installText: String,
    val distributionId: DistributionId,
    val channelId: ChannelId?,
    val installProgress: InstallProgressViewState?,
)
