package com.jetbrains.toolbox.state.model

import kotlinx.serialization.Serializable

/**
 * Represents a single installed tool in the shared state.
 */
@Serializable
data class Tool(
    val channelId: String,
    val toolId: String,
    val productCode: String?,
    val tag: String,
    val displayName: String,
    val displayVersion: String,
    val buildNumber: String,
    val installLocation: String,
    val launchCommand: String
)
