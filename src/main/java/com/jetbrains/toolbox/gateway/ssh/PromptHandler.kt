package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.DevEnvironmentId

/**
 * Null from onData means the prompt is not this handler's.
 */
sealed interface PromptHandler {
  /**
   * Allows the handler to provide a response for ssh prompt
   */
  suspend fun onData(str: String, id: DevEnvironmentId): String?
}
