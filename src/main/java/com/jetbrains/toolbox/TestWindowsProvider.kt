package com.jetbrains.toolbox

/**
 * Opens windows for trying the window system out (kitchen sink).
 */
interface TestWindowsProvider {
    fun showTestWindow()
    fun showTestDialog()
}
