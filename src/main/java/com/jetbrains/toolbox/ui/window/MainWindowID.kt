/*
 * Fixed WindowID instance that identifies the main application window.
 */
package com.jetbrains.toolbox.ui.window

object MainWindowID : WindowID("MainWindow")
