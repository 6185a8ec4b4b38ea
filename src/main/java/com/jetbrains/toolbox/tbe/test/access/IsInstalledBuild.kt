package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto

/**
 * Reports whether [installed] contains a tool whose build number equals [buildNumber] and which is marked installed.
 */
internal fun isInstalledBuild(
    installed: List<Pair<RemoteChannelId, ToolDescriptionDto>>,
    buildNumber: BuildNumber,
): Boolean = installed.any { (_, tool) ->
    tool.state.isInstalled && tool.buildNumber == buildNumber
}
