/*
 * Logs a window's opening, with the time elapsed since creationTime, and its closing, both under
 * the WindowInfo title.
 */
package com.jetbrains.toolbox.ui.window

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import org.tinylog.kotlin.Logger

internal class WindowTimingListener(
    private val window: WindowInfo,
    private val creationTime: Long
) : WindowAdapter() {
  override fun windowOpened(e: WindowEvent) {
    // Elapsed time is wall-clock millis minus creationTime, so a window created at 1000 and opened
    // at 1250 logs 250ms.
    Logger.debug("Window ${window.title} has opened in ${System.currentTimeMillis() - creationTime}ms")
  }

  override fun windowClosed(e: WindowEvent) {
    Logger.debug("Window ${window.title} has closed")
  }
}
