/*
 * Provides a shared shape whose outline is a rectangle with every corner rounded by half the
 * rectangle's width.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

val roundShape: Shape = object : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline.Rounded {
        return Outline.Rounded(
            size.toRect().let {
                // Both radii come from the width only, and the height is never read: a 40×40 size
                // gives 20 px corners and so a full circle.
                RoundRect(
                    it,
                    CornerRadius(it.width / 2, it.width / 2)
                )
            }
        )
    }

    override fun toString(): String {
        return "RoundShape"
    }
}
