package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto

/**
 * Checks whether a tool with the given build is installed.
 */
internal fun List<Pair<RemoteChannelId, ToolDescriptionDto>>.isBuildInstalled(ideBuild: String): Boolean {
    return any { pair ->
        val installedTool = pair.second
        // Exact string match on buildNumber.toString(), so ideBuild must use that format. An empty
        // list returns false.
        installedTool.state.isInstalled && installedTool.buildNumber.toString() == ideBuild
    }
}
