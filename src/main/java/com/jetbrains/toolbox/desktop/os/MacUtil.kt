package com.jetbrains.toolbox.desktop.os

import com.jetbrains.toolbox.desktop.invokeLaterIfNeeded
import com.jetbrains.toolbox.interop.Foundation

object MacUtil {
	/**
	 * Natively activates the app, bringing a main window to the front and transferring focus to it.
	 */
	@Suppress("DEPRECATION")
	fun activateApp() {
		// Runs on the EDT, or not at all in headless mode.
		invokeLaterIfNeeded {
			val currentApplication = Foundation.invoke(Foundation.getClass("NSRunningApplication"), Foundation.createSelector("currentApplication"))
			Foundation.invoke(
				currentApplication,
				Foundation.createSelector("activateWithOptions:"),
				NSApplicationActivateOptions.ActivateIgnoringOtherWindows.value
			)
		}
	}

	/**
	 * Values go to AppKit unchanged, so they must keep matching its activation option constants.
	 */
	enum class NSApplicationActivateOptions(val value: Int) {
		Default(0),
		ActivateAllWindows(1),
		@Deprecated("Deprecated in AppKit, have no idea how long it will leave")
		ActivateIgnoringOtherWindows(2)
	}

	/**
	 * - [visible] == false -> hide dock and command+tab switcher entries
	 * - [visible] == true -> show dock and command+tab switcher entries
	 */
	fun setDockIconVisibility(visible: Boolean) {
		invokeLaterIfNeeded {
			val app = Foundation.invoke(Foundation.getClass("NSApplication"), "sharedApplication")
			Foundation.invoke(
				app,
				Foundation.createSelector("setActivationPolicy:"),
				if (visible) NSApplicationActivationPolicy.Regular.value else NSApplicationActivationPolicy.Accessory.value
			)
		}
	}

	/**
	 * Raw values are passed to setActivationPolicy: and must match AppKit's policy constants.
	 */
	private enum class NSApplicationActivationPolicy(val value: Int) {
		Regular(0),
		Accessory(1),
		Prohibited(2)
	}
}
