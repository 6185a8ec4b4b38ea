package com.jetbrains.toolbox.state.model

import kotlinx.serialization.Serializable

/**
 * Represents the shared state structure: format version, app version and the installed tools.
 */
@Serializable
data class ToolboxState(
    val version: Int,
    val appVersion: String,
    val tools: List<Tool>
)
