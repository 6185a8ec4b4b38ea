/*
 * Declares an internal enum whose only two values are App and Browser.
 */
package com.jetbrains.toolbox.ui.components

@Suppress("unused")
internal enum class Launcher {
    App,

    Browser
}
