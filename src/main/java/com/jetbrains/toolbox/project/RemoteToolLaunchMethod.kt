/*
 * Records one launch option for a remote tool: its launch method id, remote channel, tool type,
 * name and an optional icon.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.model.ChannelId

data class RemoteToolLaunchMethod(
    override val id: LaunchMethodId,
    val remoteChannelId: ChannelId,
    val toolId: ApplicationType,
    val name: String,
    val icon: ImageId?,
) : LaunchMethod
