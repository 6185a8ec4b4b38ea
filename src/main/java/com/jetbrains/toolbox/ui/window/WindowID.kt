package com.jetbrains.toolbox.ui.window

/**
 * Names a window whose navigation stack and saved state are kept under [name].
 */
abstract class WindowID(val name: String) {
    override fun toString(): String = name
}
