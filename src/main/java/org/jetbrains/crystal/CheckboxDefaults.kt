package org.jetbrains.crystal

import androidx.compose.material.CheckboxColors
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.CrystalPalette

object CheckboxDefaults {
    /**
     * Creates a [CheckboxColors] that represents the checkbox colors used in a [Checkbox] in
     * different states.
     *
     * @param checkedColor color that will be used for the checkbox when it's checked
     * @param uncheckedColor color that will be used for the checkbox when it's not checked and in
     * indeterminate state
     * @param checkmarkColor color that will be used for the checkmark inside the checkbox when it's
     * checked
     * @param disabledCheckedColor color that will be used for the checkbox when it's checked and
     * disabled
     * @param disabledUncheckedColor color that will be used for the checkbox when it's not checked
     * and disabled
     */
    @Composable
    fun colors(
        checkedColor: Color = CrystalPalette.Blues.primaryAccent.current,
        uncheckedColor: Color = when (MaterialTheme.colors.isLight) {
            // Light themes take the unchecked color from the black grays, dark themes from the
            // white grays.
            true -> CrystalPalette.Grays.black20
            false -> CrystalPalette.Grays.white26
        },
        checkmarkColor: Color = CrystalPalette.Grays.white100,
        disabledCheckedColor: Color = checkedColor.copy(alpha = checkedColor.alpha * 0.5f),
        disabledUncheckedColor: Color = uncheckedColor.copy(alpha = uncheckedColor.alpha * 0.5f)
    ): CheckboxColors = remember(
        checkedColor,
        uncheckedColor,
        checkmarkColor,
        disabledCheckedColor,
        disabledUncheckedColor
    ) {
        // Rebuilt only when one of the five colors changes. With the default disabled colors, an
        // opaque checked color gives a disabled color at alpha 0.5 (1.0 × 0.5).
        DefaultCheckboxColors(
            checkedColor,
            checkedColor,
            checkmarkColor,
            uncheckedColor,
            Color.Transparent,
            Color.Transparent,
            disabledCheckedColor,
            disabledCheckedColor,
            disabledUncheckedColor,
            Color.Transparent
        )
    }
}
