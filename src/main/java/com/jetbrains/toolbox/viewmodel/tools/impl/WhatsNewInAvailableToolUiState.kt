/*
 * Immutable UI state for the what's-new view of an available tool, holding its name, optional
 * release notes and install footer, with distribution and channel kept private.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallFooterViewState

data class WhatsNewInAvailableToolUiState(
    val toolName: String,
    private val distributionId: DistributionId,
    private val channelId: ChannelId?,
    val whatsNew: WhatsNew?,
    val footer: ToolInstallFooterViewState?,
)
