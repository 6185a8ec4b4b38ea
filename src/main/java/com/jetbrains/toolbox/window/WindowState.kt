package com.jetbrains.toolbox.window

/**
 * Whether the app's window is on screen, hidden (kept, e.g. minimized to the tray) or closed.
 */
enum class WindowState {
    Shown,
    Hidden,
    Closed,
}
