/*
 * Pairs a validity flag with an optional message that defaults to null; visible only within this
 * file.
 */
package com.jetbrains.toolbox.ui.components.gateway

private data class ValidationResult(
    val valid: Boolean,
    val message: String? = null,
)
