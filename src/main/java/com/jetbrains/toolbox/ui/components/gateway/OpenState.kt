/*
 * Internal enum naming three states: Closed, Closing and Opened, visible only within this module.
 */
package com.jetbrains.toolbox.ui.components.gateway

internal enum class OpenState {
    Closed, Closing, Opened
}
