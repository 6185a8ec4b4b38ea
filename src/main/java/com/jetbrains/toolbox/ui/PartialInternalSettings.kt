/*
 * Holds two boolean flags, enabled and gateway, as an immutable value.
 */
package com.jetbrains.toolbox.ui

data class PartialInternalSettings(
    val enabled : Boolean,
    val gateway : Boolean
)
