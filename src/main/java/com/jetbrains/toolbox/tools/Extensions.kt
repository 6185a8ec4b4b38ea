/*
 * Resolves launch commands and arguments for installed tools. The channel's launchCommandOverride
 * takes precedence over the tool's launchCommandDefault, and a relative result is resolved against
 * the channel's installation directory, while absolute paths are kept as is. The client command
 * comes from the tool's client extension instead. Arguments fall back to the tool defaults when
 * the channel's list is empty.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.clientExtension
import okio.Path
import org.tinylog.kotlin.Logger

private fun Path.addInstallationDirIfRelative(channel: Channel): Path {
    return if (isAbsolute) this else {
        channel.installationDirectory.resolve(this)
    }
}

val ToolInstance.launchCommand get() =
    (channel.launchCommandOverride ?: tool.launchCommandDefault)?.addInstallationDirIfRelative(channel)
val ToolInstance.clientLaunchCommand get() =
    (tool as EphemeralTool).clientExtension?.clientLaunchCommand?.addInstallationDirIfRelative(channel)

/**
 * Applies the same resolution as the ToolInstance variant, and also logs the override, default and
 * result at trace level.
 */
val ChannelState.HoldsInstalledTool.launchCommand: Path? get() {
    val launchCommandOverride = channel.launchCommandOverride
    val launchCommandDefault = tool.launchCommandDefault
    return (launchCommandOverride ?: launchCommandDefault)?.addInstallationDirIfRelative(channel).also {
        Logger.trace("${tool.toolId}: launchCommandOverride=$launchCommandOverride, launchCommandDefault=$launchCommandDefault, result=$it")
    }
}

/** [launchCommand] in the call form that the shared-state writer uses. */
@JvmName("launchCommandOf")
fun ChannelState.HoldsInstalledTool.getLaunchCommand(): Path? = launchCommand

val ChannelState.HoldsInstalledTool.launchArguments: List<String> get() =
    channel.launchArguments.ifEmpty { tool.launchArgumentsDefault }
