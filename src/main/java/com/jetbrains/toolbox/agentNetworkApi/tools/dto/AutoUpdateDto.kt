/*
 * Serializable data class wrapping a single AvailableToolBuildDto in its target property.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

@Serializable
data class AutoUpdateDto(val target: AvailableToolBuildDto)
