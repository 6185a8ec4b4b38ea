package com.jetbrains.toolbox.ui.components.gateway

/**
 * Closing is a separate state from both Opened and Closed.
 */
private enum class OpenState {
    Closed, Closing, Opened
}
