/*
 * Helpers that locate a channel's IntelliJ extension and choose config directories: the channel's
 * override comes first, and the tool's own default directories are the fallback.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolInstance

fun Channel.getIntellij(): IntelliJChannelExtension? = extensions.filterIsInstance<IntelliJChannelExtension>().firstOrNull()

/**
 * The cast throws ClassCastException when the tool is not an EphemeralTool, instead of returning
 * null.
 */
fun ToolInstance.getCurrentDefaultConfigDirectories(): DefaultConfigDirectories? = channel.getIntellij()?.configDirectoriesOverride ?: getIntellijExtension(this.tool as EphemeralTool)?.defaultConfigDirectories

/**
 * Any state other than ChannelState yields null.
 */
fun State.getCurrentDefaultConfigDirectories() = when (this) {
  is ChannelState ->
    channel.getIntellij()?.configDirectoriesOverride
      ?: getIntellijExtension(this.tool)?.defaultConfigDirectories

  else -> null
}

/**
 * Null when the channel has no IntelliJ extension or no ideDirectories; otherwise the current
 * default directories are passed to override.
 */
fun ChannelState.getResolvedConfigDirectories() = channel.getIntellij()?.ideDirectories?.override((this as State).getCurrentDefaultConfigDirectories())
