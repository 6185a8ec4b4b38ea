/*
 * Draws a rounded gradient highlight behind content while the element is pressed, hovered or
 * focused, reading those flags from the base node.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import org.jetbrains.crystal.decorations.AbstractIndicationNode

internal class AccountDropdownIndicationNode(
  interactionSource: InteractionSource,
  private val backgroundColors: List<Color>,
) : AbstractIndicationNode(interactionSource) {

  override fun ContentDrawScope.draw() {
    if (isPressed || isHovered || isFocused) {
      drawRoundRect(
        brush = Brush.linearGradient(
          colors = backgroundColors,
        ),
        size = size,
        cornerRadius = CornerRadius(size.height / 2),
      )
    }

    // Drawn after the highlight so content stays on top.
    drawContent()
  }
}
