package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.Rect
import com.jetbrains.toolbox.Size
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.MouseInfo
import java.awt.Taskbar
import java.awt.Toolkit
import java.awt.image.BufferedImage
import javax.swing.SwingUtilities
import org.tinylog.kotlin.Logger

/**
 * @returns the displaying rect of display associated with [point] and that display's size.
 */
fun calcScreenRectForPoint(point: Point): Rect? {
	val (screen, insets) = getDisplaySize(point)
	return screen?.let {
		// Example: bounds (0,0,1920,1080) with bottom inset 40 give origin (0,0) and size
		// 1920x1040.
		Rect(
			Point(it.x + insets.left, it.y + insets.top),
			Size(it.width - insets.left - insets.right, it.height - insets.top - insets.bottom)
		)
	}
}

/**
 * @returns rect of the display associated with [location]
 * and insets for that display (for example insets contains taskbar occupied area)
 */
fun getDisplaySize(location: Point): DisplaySize {
	return try {
		val screens = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration }
		Logger.info("Available screens ${screens.joinToString { it.bounds.toString() }}")

		// A point on no screen, such as the origin used when the cursor is unknown, falls back to
		// the first device; with no devices at all, first() throws and the catch below returns
		// null bounds.
		val config = screens.firstOrNull { it.bounds.contains(location.x, location.y) } ?: screens.first()

		val bounds = config.bounds
		val insets = Toolkit.getDefaultToolkit().getScreenInsets(config) ?: Insets(0, 0, 0, 0)
		Logger.info("Display size $bounds with insets $insets for $location")
		DisplaySize(bounds, insets)
	} catch (t: Throwable) {
		Logger.warn(t, "Cannot get display size")
		DisplaySize(null, Insets(0, 0, 0, 0))
	}

}

/**
 * @returns rect of the display associated with given [location]
 * and if [includeInsets] is false then the rect is without Taskbar or other platform specific occupied area,
 * and is with Taskbar area if [includeInsets] is true
 */
fun getDisplaySize(location: Point, includeInsets: Boolean): Rect? {
	val (displaySize, displayInsets) = getDisplaySize(location)
	return displaySize?.let {
		// With includeInsets true the insets are ignored, giving the full display bounds.
		val insets = (if (includeInsets) null else displayInsets) ?: Insets(0, 0, 0, 0)

		// The last two values come from maxX and maxY, so they are edge coordinates, not a width
		// and height.
		Rect(
			it.x + insets.left,
			it.y + insets.top,
			it.maxX.toInt() - insets.right,
			it.maxY.toInt() - insets.bottom
		)
	}
}

fun getShowPointByInsets(): Point {
	val cursorLocation = getMouseLocation() ?: Point.zero
	val (displaySize, displayInsets) = getDisplaySize(cursorLocation)
	if (displaySize != null) {
		// Order matters: the first side with a nonzero inset picks the corner, and top is checked
		// before bottom.
		val point = when {
			displayInsets.top > 0 -> WindowsShowPoint.TOP_RIGHT
			displayInsets.bottom > 0 -> WindowsShowPoint.BOTTOM_RIGHT
			displayInsets.right > 0 -> WindowsShowPoint.BOTTOM_RIGHT
			displayInsets.left > 0 -> WindowsShowPoint.BOTTOM_LEFT
			else -> WindowsShowPoint.BOTTOM_RIGHT
		}

		Logger.debug { "Tray icon show point: $point" }
		return point.getOnScreen(displaySize, displayInsets)
	}

	return Point.zero
}

fun getMouseLocation(): Point? {
	return try {
		MouseInfo.getPointerInfo()?.location?.let { Point(it.x, it.y) }
	}
	catch (t: Throwable) {
		null
	}
}

fun invokeLaterIfNeeded(action: () -> Unit) {
	// In headless mode the action is dropped, not run later.
	if (isHeadless()) {
		Logger.warn("Skipping action due to headless environment")
		return
	}

	// On the EDT the action runs before this returns; otherwise it is queued and runs after the
	// caller continues.
	if (SwingUtilities.isEventDispatchThread()) {
		action()
	} else {
		SwingUtilities.invokeLater { action() }
	}
}

fun isHeadless(): Boolean = GraphicsEnvironment.isHeadless()

fun setAppIcon(image: BufferedImage?) {
	try {
		// Taskbar.getTaskbar throws when taskbars are unsupported, so this check must come first.
		if (!Taskbar.isTaskbarSupported()) {
			return
		}
		val taskbar = Taskbar.getTaskbar()
		if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
			taskbar.iconImage = image
		}
	} catch (e: Exception) {
		Logger.error(e)
	}
}
