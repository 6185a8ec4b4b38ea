/*
 * Forwards show, hide and close requests to the UI global state as events, blocking the calling
 * thread until each one is processed. It also holds the window state and focus that the window
 * reports back through its two callbacks, starting at Hidden and unfocused.
 */
package com.jetbrains.toolbox.window

import com.jetbrains.toolbox.JetBrainsAnalytics
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.fus.Fus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

/**
 * Turns show/hide/close requests into [UIEvent]s for the window, and keeps the state the window
 * reports back.
 */
class WindowManagerImpl(
    private val analytics: JetBrainsAnalytics,
    private val uiGlobalState: UIGlobalState,
) : WindowManager {
    /**
     * Only onWindowStateChanged moves this value; the show, hide and close calls send events but
     * leave it as the window last reported it.
     */
    private val _windowState = MutableStateFlow(WindowState.Hidden)
    override val windowState: StateFlow<WindowState> = _windowState.asStateFlow()

    private val _isWindowFocused = MutableStateFlow(false)
    override val isWindowFocused: StateFlow<Boolean> = _isWindowFocused.asStateFlow()

    // The events flow buffers and drops the oldest, so emitting never suspends for long.
    private fun send(event: UIEvent) = runBlocking { uiGlobalState.processEvent(event) }

    override fun showWindow() {
        Logger.info("Window show requested")
        send(UIEvent.ShowWindow)
    }

    override fun hideWindow() = send(UIEvent.HideWindow)

    override fun closeWindow() = send(UIEvent.CloseWindow)

    override fun onWindowStateChanged(state: WindowState) {
        _windowState.value = state
    }

    override fun onWindowFocusChanged(focused: Boolean) {
        // A repeated report of the same focus returns early, so each real change is logged once.
        if (_isWindowFocused.value == focused) return
        _isWindowFocused.value = focused
        analytics.logger.log(if (focused) Fus.Counters.Performance.windowActivated else Fus.Counters.Performance.windowDeactivated)
    }
}
