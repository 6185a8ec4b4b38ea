/*
 * Pairs a selectable value with the label shown on its button.
 */
package org.jetbrains.crystal

data class ToggleButtonItem<T>(
    val value: T,
    val text: String
)
