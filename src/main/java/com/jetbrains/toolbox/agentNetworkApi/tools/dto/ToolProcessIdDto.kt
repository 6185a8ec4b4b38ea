/*
 * Wraps a process id string in a serializable data class that encodes as an object with a value
 * field.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

@Serializable
data class ToolProcessIdDto(val value: String)
