package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.theme.CrystalPalette
import com.jetbrains.toolbox.platform.images.GenericImageKeys

/**
 * Display toolbox validation error icon
 *
 * @param visible should icon be visible
 * @param message message on tooltip display when hover
 * @param modifier modifier for the box around the icon
 * @param iconSize icon size
 * @param boxSize box around icon size
 */
@Composable
fun ValidationError(
  visible: Boolean,
  message: String,
  modifier: Modifier = Modifier,
  iconSize: Dp = 2.getUnit(),
  boxSize: Dp = Dp.Unspecified
) {
  // With the default Dp.Unspecified the Box sets no size of its own and wraps the icon; a given
  // boxSize keeps this slot the same size while the icon fades.
  Box(modifier = modifier.size(boxSize), contentAlignment = Alignment.Center) {
    // The fade wraps only the content inside the Box, not the Box itself.
    FastFadeInOut(visible) {
      // Tooltip text and icon tint share the same status red.
      TooltipArea(
        text = message,
        textStyle = MaterialTheme.typography.body1.copy(
          color = CrystalPalette.Statuses.red.current
        ),
        content = {
          Icon(
            key = GenericImageKeys.error,
            size = iconSize,
            tint = CrystalPalette.Statuses.red.current,
            containerSize = boxSize,
            modifier = Modifier,
          )
        }
      )
    }
  }
}
