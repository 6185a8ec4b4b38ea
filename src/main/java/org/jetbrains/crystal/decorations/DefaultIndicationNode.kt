/*
 * Highlights a component while it is pressed, hovered or focused by filling its whole size with a
 * rounded rectangle behind the content.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.Dp

internal class DefaultIndicationNode(
    interactionSource: InteractionSource,
    private val backgroundColor: Color,
    private val cornerRadius: Dp
) : AbstractIndicationNode(interactionSource) {
    override fun ContentDrawScope.draw() {
        if (isPressed || isHovered || isFocused) {
            // The radius is converted using the draw scope's density, for example 4 dp at density
            // 2 gives 8 px.
            val radius = cornerRadius.toPx()
            drawRoundRect(
                color = backgroundColor,
                size = size,
                cornerRadius = CornerRadius(radius, radius)
            )
        }
        // Drawn after the highlight, so the content sits on top of it.
        drawContent()
    }
}
