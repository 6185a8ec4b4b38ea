package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

/**
 * Each subclass is tagged by its qualified name when serialized, so renaming or moving one changes
 * the wire format.
 */
@Serializable
sealed class TbeAccessCommand {
  @Serializable
  data class OpenCodeCanvasFrontend(
    val devEnvId: String,
    val remoteDevToolInfo: CodeCanvasRemoteDevToolInfo,
  ) : TbeAccessCommand()

  @Serializable
  data class QueryCodeCanvasDevEnvStatus(
    val devEnvId: String,
  ) : TbeAccessCommand()

  @Serializable
  data class ResetSettings(
    val id: IdeId
  ) : TbeAccessCommand()
}
