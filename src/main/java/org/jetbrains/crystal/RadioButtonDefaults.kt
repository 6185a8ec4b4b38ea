package org.jetbrains.crystal

import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButtonColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Contains the default values for [RadioButton].
 */
object RadioButtonDefaults {
    /**
     * Creates a [RadioButtonColors] that represents the default
     * colors used in a [RadioButton].
     *
     * @param selectedColor The color of the radio button when selected or active.
     * @param unselectedColor The color of the radio button when unselected or inactive.
     * @param selectedDisabledAlpha The disabled alpha of the radio button when selected or active.
     * @param unselectedDisabledAlpha The disabled alpha of the radio button when unselected or inactive.
     */
    @Composable
    fun colors(
        selectedColor: Color = CrystalPalette.Blues.primaryAccent.current,
        unselectedColor: Color = if (MaterialTheme.colors.isLight) CrystalPalette.Grays.black28 else CrystalPalette.Grays.white26,
        selectedDisabledAlpha: Float = 0.5f,
        unselectedDisabledAlpha: Float = selectedDisabledAlpha
    ): RadioButtonColors =
        remember(selectedColor, unselectedColor, selectedDisabledAlpha, unselectedDisabledAlpha) {
            // Keyed on all four inputs, so the same instance is reused across recompositions until
            // one changes. By default, unselectedDisabledAlpha follows selectedDisabledAlpha,
            // giving 0.5 for both.
            DefaultRadioButtonColors(
                selectedColor = selectedColor,
                unselectedColor = unselectedColor,
                selectedDisabledAlpha = selectedDisabledAlpha,
                unselectedDisabledAlpha = unselectedDisabledAlpha
            )
        }
}
