/*
 * When run, attaches a WindowTimingListener to the descriptor's window, passing creationTime so
 * the open event can log elapsed milliseconds.
 */
package com.jetbrains.toolbox.ui.window

import org.jetbrains.crystal.WindowDescriptor

internal class AttachWindowTimingListener(
    private val windowDescriptor: WindowDescriptor,
    private val window: WindowInfo,
    private val creationTime: Long
) : Runnable {
  override fun run() {
    windowDescriptor.window.addWindowListener(WindowTimingListener(window, creationTime))
  }
}
