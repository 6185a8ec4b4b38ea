package com.jetbrains.toolbox.viewmodel.tools.impl

/**
 * It has everything to show the "tool name: versions" block on the UI.
 * Essentially, it's just a list of [ToolVersionUiState]s grouped by tool name.
 */
data class ToolVersionsUiState(
    val toolName: String,
    val versions: List<ToolVersionUiState>,
)
