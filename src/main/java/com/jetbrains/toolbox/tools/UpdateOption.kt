package com.jetbrains.toolbox.tools

/**
 * Represents a custom option which the user can select instead of installing the latest update of the tool.
 */
data class UpdateOption(
    val order: Int,
    val text: String,
    val description: String,
    val warning: Boolean,
    val avoidBetterQualities: Boolean
)
