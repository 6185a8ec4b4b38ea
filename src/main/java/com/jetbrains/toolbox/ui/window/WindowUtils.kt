package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.isUnspecified
import com.jetbrains.WindowDecorations
import java.awt.Dimension
import java.awt.Window
import kotlin.math.roundToInt
import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

/**
 * An unspecified size gives null; e.g. 120.6 x 80.4 dp becomes Dimension(121, 80).
 */
internal fun DpSize.toDimension() = if (isUnspecified) null else Dimension(width.value.roundToInt(), height.value.roundToInt())

internal fun WindowDecorations.CustomTitleBar.toHeaderInfo(): CustomHeaderInfo = object : CustomHeaderInfo {
    // Truncates rather than rounds, so a height of 28.9 gives 28.
    override val height: Int get() = this@toHeaderInfo.height.toInt()

    override fun passEventToNative() {
        forceHitTest(false)
    }
}

/**
 * Sets the window bounds to the size of [contentCoordinates], moving the window position by the offset
 * that [growPolicy] computes from the old window size and the new content size.
 * The resulting bounds are rounded to whole dp.
 */
internal fun Density.resizeWindow(
    descriptor: WindowDescriptor,
    contentCoordinates: LayoutCoordinates,
    growPolicy: WindowGrowPolicy
) {
    val winSize = descriptor.size
    val contentSize = DpSize(
        contentCoordinates.size.width.toDp(),
        contentCoordinates.size.height.toDp()
    )
    // The offset is computed before the bounds change, while descriptor.size still holds the old
    // window size.
    val offset = growPolicy.calcOffset(winSize, contentSize)
    val winPosition = descriptor.position
    val newPosition = DpOffset(winPosition.x + offset.width, winPosition.y + offset.height)
    // Each edge is rounded separately, e.g. left 80.5 and right 380.9 become 81 and 381, so the
    // width can shift by one dp.
    descriptor.bounds = round(DpRect(newPosition, contentSize))
    Logger.trace { "Window content resized. WindowDescriptor.bounds changed to ${descriptor.bounds}" }
}

private fun round(rect: DpRect): DpRect {
    // Unspecified Dp is NaN, and roundToInt throws on NaN, so unspecified edges are passed through
    // unchanged.
    fun Dp.roundIfSpecified() = if (isSpecified) value.roundToInt().dp else this
    return DpRect(
        rect.left.roundIfSpecified(),
        rect.top.roundIfSpecified(),
        rect.right.roundIfSpecified(),
        rect.bottom.roundIfSpecified()
    )
}

/**
 * Works around the window background flashing when the window is closed:
 * an undecorated window gets an almost transparent background, any other window gets [backgroundColor].
 */
internal fun Window.windowBackgroundFlashingOnCloseFixHack(isUndecorated: Boolean, backgroundColor: Color) {
    if (isUndecorated) {
        // alpha 1 of 255 rather than fully transparent
        val transparentColor = java.awt.Color(255, 255, 255, 1)
        background = transparentColor
    } else {
        // The single-int AWT constructor ignores alpha, so this background is always opaque.
        background = java.awt.Color(backgroundColor.toArgb())
    }
}
