/*
 * Draws a vertical scrollbar that fades in and out: the visible flag picks a target alpha, which
 * is animated and then scales the hover and unhover colors taken from the palette's primary text
 * color. The shared padding and thickness values set the bar's inset and width.
 */
package org.jetbrains.crystal.layout

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Horizontal inset of 0.25 unit and vertical inset of 0.75 unit.
 */
val DefaultScrollbarPadding = PaddingValues(0.25.unit, 0.75.unit)
val DefaultScrollbarThickness = 0.75.unit
/** The padding under the name some callers use. */
@get:JvmName("defaultScrollbarPaddingAlias")
val defaultScrollbarPadding: PaddingValues get() = DefaultScrollbarPadding

@Composable
fun VerticalScrollbar(
  visible: Boolean,
  scrollbarAdapter: ScrollbarAdapter,
  modifier: Modifier = Modifier,
  zIndex: Float = 2f,
  minAlpha: Float = 0f,
  maxAlpha: Float = 1f,
  paddings: PaddingValues = DefaultScrollbarPadding
) {
  // Throws IllegalArgumentException unless minAlpha is in the range from 0 inclusive to 1
  // exclusive.
  require(minAlpha >= 0f && minAlpha < 1f)
  // Fades linearly over 40 ms toward maxAlpha when visible and toward minAlpha when not.
  val scrollbarAlpha by animateFloatAsState(
    targetValue = if (visible) maxAlpha else minAlpha,
    animationSpec = tween(durationMillis = 40, easing = LinearEasing)
  )

  // With the default alphas, a shown bar is primary text at 0.3 alpha, or 0.55 when hovered, and
  // halfway through a fade these become 0.15 and 0.275.
  VerticalScrollbar(
    adapter = scrollbarAdapter,
    modifier = modifier
      .zIndex(zIndex)
      .padding(paddings)
      .fillMaxHeight(),
    style = LocalScrollbarStyle.current.copy(
      thickness = DefaultScrollbarThickness,
      unhoverColor = CrystalPalette.General.primaryText.current.copy(alpha = .3f * scrollbarAlpha),
      hoverColor = CrystalPalette.General.primaryText.current.copy(alpha = .55f * scrollbarAlpha)
    ),
  )
}
