/*
 * Turns a project's launch method into the view state for one launch entry, taking the name, icon
 * and channel from a different source for each launch-method type.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.ui.images.getImage
import com.jetbrains.toolbox.platform.ui.images.image
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.UriLaunchMethod
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

/**
 * Types other than these three map to null.
 */
fun LaunchMethod.toViewState(toolManager: ToolManager): InstalledToolLaunchMethodViewState? {
    return when (this) {
        is InstalledToolOpenProject -> {
            // An installed-tool method whose channel is absent from the tool manager's current
            // model yields null instead of an entry.
            val toolInstance = toolManager.model.value[channelId] ?: return null
            // The name and icon come from the installed tool instance, not from the launch method
            // itself.
            InstalledToolLaunchMethodViewState(
                launchMethodId = id,
                name = displayNameWithVersion(toolInstance.channel, toolInstance.tool),
                icon = toolInstance.tool.icon?.image,
                channelId = channelId,
            )
        }

        is RemoteToolLaunchMethod -> {
            // Remote methods use their own name and icon together with the remote channel id.
            InstalledToolLaunchMethodViewState(
                launchMethodId = id,
                name = name,
                icon = icon?.image,
                channelId = remoteChannelId,
            )
        }

        is UriLaunchMethod -> {
            // Every URI method shares one fixed channel id, so channelId alone cannot tell two URI
            // methods apart.
            InstalledToolLaunchMethodViewState(
                launchMethodId = id,
                name = name,
                icon = icon?.getImage(),
                channelId = ChannelId("uri"),
            )
        }

        else -> null
    }
}
