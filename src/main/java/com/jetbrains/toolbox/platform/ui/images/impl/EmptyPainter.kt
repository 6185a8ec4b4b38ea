/*
 * Painter that has no intrinsic size and draws nothing, used where an image has no content.
 */
package com.jetbrains.toolbox.platform.ui.images.impl

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

internal object EmptyPainter : Painter() {
    override val intrinsicSize: Size
        get() = Size.Unspecified

    override fun DrawScope.onDraw() {
        // Draws nothing.
    }
}
