/*
 * Declares a single-method contract that picks a checkmark color from the enabled flag and toggle
 * state, returned as Compose State.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.state.ToggleableState

internal fun interface EnabledStateAwareCheckmarkColor {
    @Composable
    fun checkmarkColor(enabled: Boolean, state: ToggleableState): State<Color>
}
