package com.jetbrains.toolbox

import com.jetbrains.toolbox.window.WindowState
import kotlinx.coroutines.flow.StateFlow

/**
 * Shows, hides and closes the app's window from anywhere in the app; the window itself follows
 * the requests and reports back its state and focus.
 */
interface WindowManager {
    val windowState: StateFlow<WindowState>
    val isWindowFocused: StateFlow<Boolean>

    fun showWindow()
    fun hideWindow()
    fun closeWindow()

    /** Called by the window when it is shown, hidden or closed. */
    fun onWindowStateChanged(state: WindowState)

    /** Called by the window when it gains or loses focus. */
    fun onWindowFocusChanged(focused: Boolean)
}

/** The same focus state, for callers that ask for it as a call. */
fun WindowManager.isWindowFocused(): StateFlow<Boolean> = isWindowFocused
