@file:UseSerializers(OkioPathSerializer::class)

package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.UseSerializers

/**
 * Returns the current [State] as a [ToolInstance] or null.
 * Null is returned if the state is other than [ChannelState]
 * or the tool instance is other than [InstalledTool].
 */
fun State.toToolInstanceOrNull(): ToolInstance? =
    if (this is ChannelState) (tool as? InstalledTool)?.let { ToolInstance(channel, it) } else null

/**
 * Never returns null, unlike toToolInstanceOrNull: the receiver type already holds an installed
 * tool, so no cast is needed.
 */
fun ChannelState.HoldsInstalledTool.toToolInstance() = ToolInstance(channel, tool)
