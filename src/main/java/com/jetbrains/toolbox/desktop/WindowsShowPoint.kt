/*
 * Turns each corner constant into a pixel inside a display's usable area, using the display bounds
 * and its inset (taskbar) margins.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.Point
import java.awt.Insets
import java.awt.Rectangle

/**
 * These points represent the possible positions of the tray icon on variable-sized displays.
 */
enum class WindowsShowPoint {
	TOP_RIGHT,
	BOTTOM_LEFT,
	BOTTOM_RIGHT;

	fun getOnScreen(displaySize: Rectangle, displayInsets: Insets) = when (this) {
		// The -1 keeps the point on the last pixel inside the area. For example, x=0, width=1920
		// and right inset 0 give x=1919.
		TOP_RIGHT -> Point(displaySize.x + displaySize.width - displayInsets.right - 1, displaySize.y + displayInsets.top)
		BOTTOM_LEFT -> Point(displaySize.x + displayInsets.left, displaySize.y + displaySize.height - displayInsets.bottom - 1)
		BOTTOM_RIGHT -> Point(displaySize.x + displaySize.width - displayInsets.right - 1, displaySize.y + displaySize.height - displayInsets.bottom - 1)
	}
}
