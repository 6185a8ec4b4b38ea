/*
 * When run, closes the described window if it has lost focus, and logs the reason by window title.
 */
package com.jetbrains.toolbox.ui.window

import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

internal class CloseUnfocusedWindow(
    private val windowDescriptor: WindowDescriptor,
    private val manager: ComposeModalDialogManager,
    private val window: WindowInfo
) : Runnable {
  override fun run() {
    // Both conditions must hold: any entry in manager.dialogs blocks the close, even while the
    // window is unfocused.
    if (!windowDescriptor.isFocused && manager.dialogs.isEmpty()) {
      Logger.debug("Window ${window.title} is closing because of lost focus")
      windowDescriptor.close()
    }
  }
}
