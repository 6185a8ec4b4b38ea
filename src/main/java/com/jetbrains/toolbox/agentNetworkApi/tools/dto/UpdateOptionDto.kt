/*
 * Serializable record of one update option, holding a sort order, display text, description and
 * two boolean flags.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateOptionDto(
    val order: Int,
    val text: String,
    val description: String,
    val warning: Boolean,
    val avoidBetterQualities: Boolean,
)
