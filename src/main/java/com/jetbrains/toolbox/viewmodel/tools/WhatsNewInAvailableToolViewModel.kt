/*
 * Exposes a nullable UI state flow for one available tool, with commands to install it or to
 * cancel installation on a channel.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolUiState
import kotlinx.coroutines.flow.StateFlow

interface WhatsNewInAvailableToolViewModel {
    val state: StateFlow<WhatsNewInAvailableToolUiState?>

    fun install()
    fun cancelInstallation(channelId: ChannelId)
}
