/*
 * Describes a custom window header: its height and passing events to the native window.
 */
package com.jetbrains.toolbox.ui.window

interface CustomHeaderInfo {
    val height: Int
    fun passEventToNative()
}
