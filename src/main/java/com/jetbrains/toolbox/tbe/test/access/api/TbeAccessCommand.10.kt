package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

@Serializable
sealed class TbeAccessCommand {

  @Serializable
  data object Healthcheck : TbeAccessCommand()

  @Serializable
  data class InstallCodeCanvasFrontend(val devEnvId: String, val remoteDevToolInfo: CodeCanvasRemoteDevToolInfo) : TbeAccessCommand()

  @Serializable
  data object HideWindow : TbeAccessCommand()

  @Serializable
  data class GetUserPreferences(val path: String, val key: String) : TbeAccessCommand()
}
