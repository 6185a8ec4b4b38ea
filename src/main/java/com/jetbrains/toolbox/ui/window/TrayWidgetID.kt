/*
 * Fixed WindowID instance that identifies the tray widget window, keyed "Widget".
 */
package com.jetbrains.toolbox.ui.window

object TrayWidgetID : WindowID("Widget")
