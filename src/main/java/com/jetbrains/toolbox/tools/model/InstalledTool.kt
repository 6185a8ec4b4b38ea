package com.jetbrains.toolbox.tools.model

/**
 * Limit the number of past channel histories
 */
const val CHANNEL_HISTORY_LIMIT = 10

/**
 * Returns a string of the tool name or the custom name, if set
 */
fun displayNameWithoutVersion(channel: Channel, tool: EphemeralTool): String = channel.customName ?: tool.toolName

/**
 * Returns a string of the tool name and version,
 * or the custom name, if set
 */
fun displayNameWithVersion(channel: Channel, tool: EphemeralTool): String = channel.customName ?: "${tool.toolName} ${tool.versionName}"
