/*
 * Builds the color set for this library's switches, choosing light or dark palette values from
 * MaterialTheme.colors.isLight and passing all eight colors positionally to DefaultSwitchColors in
 * parameter order.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.material.MaterialTheme
import androidx.compose.material.SwitchColors
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.CrystalPalette

internal object SwitchDefaults {
  /**
   * Several defaults chain off checkedThumbColor: the unchecked and both disabled thumbs reuse it
   * unless given, so overriding only that one recolors every thumb state. Disabled tracks halve
   * the palette alpha, so an accent at alpha 1.0 becomes 0.5. The function must run during
   * composition to read the theme.
   */
  @Composable
  fun colors(
    checkedThumbColor: Color = if (MaterialTheme.colors.isLight) CrystalPalette.Grays.white100 else CrystalPalette.General.windowBackground.dark,
    checkedTrackColor: Color = CrystalPalette.Blues.primaryAccent.current,
    uncheckedThumbColor: Color = checkedThumbColor,
    uncheckedTrackColor: Color =
      if (MaterialTheme.colors.isLight) CrystalPalette.Grays.black20 else CrystalPalette.Grays.white83,
    disabledCheckedThumbColor: Color = checkedThumbColor,
    disabledCheckedTrackColor: Color =
      if (MaterialTheme.colors.isLight) CrystalPalette.Blues.primaryAccent.light.copy(alpha = CrystalPalette.Blues.primaryAccent.light.alpha * 0.5f) else CrystalPalette.Blues.primaryAccent.dark.copy(alpha = CrystalPalette.Blues.primaryAccent.dark.alpha * 0.5f),
    disabledUncheckedThumbColor: Color = checkedThumbColor,
    disabledUncheckedTrackColor: Color =
      if (MaterialTheme.colors.isLight) CrystalPalette.Grays.black20.copy(alpha = CrystalPalette.Grays.black20.alpha * 0.5f) else CrystalPalette.Grays.white53.copy(
        alpha = CrystalPalette.Grays.white53.alpha * 0.5f
      ),
  ): SwitchColors = DefaultSwitchColors(
    checkedThumbColor,
    checkedTrackColor,
    uncheckedThumbColor,
    uncheckedTrackColor,
    disabledCheckedThumbColor,
    disabledCheckedTrackColor,
    disabledUncheckedThumbColor,
    disabledUncheckedTrackColor
  )
}
