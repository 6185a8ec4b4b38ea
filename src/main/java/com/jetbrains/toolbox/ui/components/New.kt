/*
 * Draws an empty pink surface one unit square as a marker, with the caller's modifier applied
 * before the fixed size.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun NewIndicator(modifier: Modifier = Modifier) {
  // CornerSize(50) is a percentage, so every corner is rounded by half the side and the surface
  // becomes a circle.
  Surface(
    modifier = modifier.size(getUnit(1)),
    shape = MaterialTheme.shapes.small.copy(all = CornerSize(50)),
    color = CrystalPalette.Statuses.pink.current
  ) {
  }
}
