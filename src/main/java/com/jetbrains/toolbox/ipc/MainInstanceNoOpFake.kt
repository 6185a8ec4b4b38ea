package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.ToolboxApplication
import com.jetbrains.toolbox.log.BootstrapLogger

/**
 * Main instance that does not listen for IPC messages; starting it only logs a warning.
 */
internal class MainInstanceNoOpFake(private val logger: BootstrapLogger) : MainInstance {
  /**
   * The app is ignored, so each call only logs the warning again, with no throwable.
   */
  override fun startIpc(app: ToolboxApplication) {
    val message = "Fake main instance IPC started (no messages from external instances will be received)"
    logger.warn(message, null)
  }
}
