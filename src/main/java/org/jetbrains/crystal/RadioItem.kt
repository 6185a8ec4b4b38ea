/*
 * Holds one option's value, enabled flag, optional description and content composables.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable

data class RadioItem<out T>(
    val value: T,
    val enabled: Boolean = true,
    val description: @Composable (() -> Unit)? = null,
    val content: @Composable () -> Unit,
)
