package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.ui.images.getImage
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.UriLaunchMethod
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

/**
 * Types other than these three map to null. runningState is always null here.
 */
fun LaunchMethod.toViewState(toolManager: ToolManager): InstalledToolLaunchMethodViewState? {
    return when (this) {
        is InstalledToolOpenProject -> {
            // A channel missing from the tool model yields null, so this method gets no view
            // state.
            val toolInstance = toolManager.model.value[channelId] ?: return null
            InstalledToolLaunchMethodViewState(
                id = id,
                displayName = displayNameWithVersion(toolInstance.channel, toolInstance.tool),
                iconData = toolInstance.tool.icon?.getImage(),
                channelId = channelId,
                runningState = null
            )
        }

        is RemoteToolLaunchMethod -> {
            InstalledToolLaunchMethodViewState(
                id = id,
                displayName = name,
                iconData = icon?.getImage(),
                channelId = remoteChannelId,
                runningState = null
            )
        }

        is UriLaunchMethod -> {
            // Every URI method uses the same fixed channel id "uri".
            InstalledToolLaunchMethodViewState(
                id = id,
                displayName = name,
                iconData = icon?.getImage(),
                channelId = ChannelId("uri"),
                runningState = null
            )
        }

        else -> null
    }
}
