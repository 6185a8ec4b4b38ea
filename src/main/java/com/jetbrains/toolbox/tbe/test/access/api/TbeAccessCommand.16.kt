package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

/**
 * Sealed and serializable, so each subclass is encoded with its type discriminator.
 */
@Serializable
sealed class TbeAccessCommand {

  @Serializable
  data class Update(val id: IdeId) : TbeAccessCommand()

  @Serializable
  data class StopCodeCanvasDevEnv(val devEnvId: String) : TbeAccessCommand()

  @Serializable
  data class UninstallIde(val id: IdeId) : TbeAccessCommand()

}
