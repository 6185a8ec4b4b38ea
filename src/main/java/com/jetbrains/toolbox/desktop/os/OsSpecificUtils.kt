package com.jetbrains.toolbox.desktop.os

import com.jetbrains.JBR
import com.jetbrains.WindowDecorations
import com.jetbrains.toolbox.common.platform.OS
import java.awt.Dialog
import java.awt.Frame
import java.awt.Window

/**
 * returns true if custom window decorations can be used, otherwise false
 * if it returns false, the app cannot calculate borders of the window,
 * draw custom title, add custom window arrangement buttons, handle double click on the title bar, etc.
 */
fun isCustomDecorationsSupported(): Boolean {
	// Linux always gets false, even when JBR reports decorations as supported.
	return if (OS.isLinux() || !JBR.isWindowDecorationsSupported()) {
		false
	} else {
		true
	}
}

fun allowActivation(window: Window) {
	// Only macOS and Linux are handled; on other systems this does nothing, and macOS ignores the
	// window.
	if (OS.isMac()) {
		MacUtil.activateApp()
	}

	if (OS.isLinux()) {
		LinuxUtil.activateApp(window)
	}
}

fun setRoundedCorners(window: Window) {
	if (!JBR.isRoundedCornersManagerSupported()) return

	// Windows takes a preset name while macOS takes a numeric radius of 10.
	JBR.getRoundedCornersManager().setRoundedCorners(
		window,
		if (OS.isWindows()) {
			"full"
		} else if (OS.isMac()) {
			10f
		} else {
			""
		}
	)
}

fun setCustomDecorations(window: Window, titleBar: WindowDecorations.CustomTitleBar) {
	val windowDecorations = JBR.getWindowDecorations()
	// Separate branches let the smart cast pick the Dialog or Frame overload; any other Window
	// gets no custom title bar.
	when (window) {
		is Dialog -> windowDecorations.setCustomTitleBar(window, titleBar)
		is Frame -> windowDecorations.setCustomTitleBar(window, titleBar)
	}
}
