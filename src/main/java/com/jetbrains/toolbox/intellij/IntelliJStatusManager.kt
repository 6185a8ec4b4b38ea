/*
 * Status manager keyed by ChannelId that yields IntelliJStatusJson snapshots; its companion holds
 * a fixed BuildNumber threshold.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.tools.ToolStatusManager
import com.jetbrains.toolbox.tools.model.ChannelId

interface IntelliJStatusManager : ToolStatusManager<ChannelId, IntelliJStatusJson> {
    companion object {
        val MinimumSupportedIdeForStatus: BuildNumber = BuildNumber("233.3692")
    }
}
