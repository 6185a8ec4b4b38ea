/*
 * Sizes and places the tray widget window: the height is capped by the display that holds a point,
 * and the position anchors the widget at the tray point, centred below it on macOS. fitToScreen
 * then clamps the widget onto that screen, and an unknown point falls back to a corner alignment.
 */
package com.jetbrains.toolbox.ui.tray

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.Rect
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.desktop.calcScreenRectForPoint
import com.jetbrains.toolbox.desktop.getDisplaySize
import com.jetbrains.toolbox.desktop.getMouseLocation
import com.jetbrains.toolbox.ui.TRAY_WIDGET_HEIGHT
import com.jetbrains.toolbox.ui.TRAY_WIDGET_WIDTH

private val TRAY_WIDGET_OFFSET = 5.dp

fun calcTrayWidgetSize(
    location: Point = getMouseLocation() ?: Point.zero
): DpSize {
    // If no screen is found, the preferred height is kept.
    val (screen, insets) = getDisplaySize(location)
    val width = TRAY_WIDGET_WIDTH
    val preferredHeight = TRAY_WIDGET_HEIGHT

    // limit the height to 80% of the screen and to the space left by the insets
    val preferredSize = screen?.let {
        // Example: a screen height of 1000 with insets of 40 and 60 gives an 800dp cap and 900dp
        // of space, so 800dp wins.
        val heightLimit = (it.height * 0.8).dp

        val minimalHeight = preferredHeight.coerceAtMost(heightLimit)
        val height = (it.height - insets.bottom - insets.top).dp

        minimalHeight.coerceAtMost(height)
    } ?: preferredHeight
    return DpSize(width, preferredSize)
}

fun calcTrayWidgetPosition(trayLocation: Point, widgetSize: DpSize): WindowPosition {
    // A zero tray point counts as unknown.
    val location = if (trayLocation != Point.zero) {
        DpOffset(trayLocation.x.dp, trayLocation.y.dp)
    } else {
        null
    }

    val target = calcScreenRectForPoint(trayLocation)
    if (OS.isMac) {
        if (location != null) {
            // Centres the widget on the tray point, 5dp below it: a 300dp-wide widget at x 1000
            // gets a left edge of 850.
            val offset = DpOffset(location.x - (widgetSize.width / 2), location.y + TRAY_WIDGET_OFFSET)
            val rect = DpRect(offset, widgetSize).fitToScreen(target)

            return WindowPosition(rect.left, rect.top)
        }
        return WindowPosition(Alignment.TopEnd)
    } else {
        if (location != null) {
            val rect = DpRect(location, widgetSize).fitToScreen(target)
            return WindowPosition(rect.left, rect.top)
        }

        // Without a tray point, Windows uses the bottom-right corner and other systems use the top
        // right.
        return WindowPosition(
            alignment = if (OS.isWindows) {
                Alignment.BottomEnd
            } else {
                Alignment.TopEnd
            }
        )
    }
}

fun DpRect.fitToScreen(
    screen: Rect? = calcScreenRectForPoint(
        Point(
            left.value.toInt(), top.value.toInt()
        )
    )
): DpRect {
    if (screen == null) return this

    var newWidth = right - left
    var newHeight = bottom - top

    // Shrinking first keeps the coerceIn ranges below non-empty.
    newWidth = newWidth.coerceAtMost(screen.width.dp)
    newHeight = newHeight.coerceAtMost(screen.height.dp)

    // Example: a 200dp-wide rect at left 1900 on a screen from 0 to 1920 moves to 1720.
    val newLeft = left.coerceIn(screen.left.dp, screen.right.dp - newWidth)
    val newTop = top.coerceIn(screen.top.dp, screen.bottom.dp - newHeight)

    return DpRect(newLeft, newTop, newLeft + newWidth, newTop + newHeight)
}

fun WindowPosition.toPoint(): Point {
    // An unspecified position maps to Point.zero, which calcTrayWidgetPosition treats as unknown.
    return if (!isSpecified) Point.zero
    else Point(this.x.value.toInt(), this.y.value.toInt())
}

fun Rect.toDpRect(): DpRect {
    return DpRect(
        left.dp,
        top.dp,
        right.dp,
        bottom.dp
    )
}
