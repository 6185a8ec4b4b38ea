// Stand-in for com.intellij.remoteDev.thinClientLink (not served by any registry here): the messages
// that the thin client and this program exchange as JSON over the client link's websocket.
package com.intellij.remoteDev.thinClientLink

import kotlinx.serialization.Serializable

@Serializable
sealed class GtwToClientMessage {
  @Serializable data class GatewayCapabilities(val supportsFocusRequests: Boolean) : GtwToClientMessage()
  @Serializable data class UpdateLink(val link: String, val reconnectIfConnected: Boolean) : GtwToClientMessage()
  @Serializable data class GatewayLogs(val logPath: String) : GtwToClientMessage()
  @Serializable object GatewayClose : GtwToClientMessage()
  @Serializable object RestartReady : GtwToClientMessage()
  @Serializable object GatewayReconnecting : GtwToClientMessage()
  @Serializable object RequestWindowFocus : GtwToClientMessage()
}

@Serializable
sealed class ClientToGtwMessage {
  @Serializable data class ClientCapabilities(val supportsFocusRequests: Boolean, val clientPid: Long = -1) : ClientToGtwMessage()
  @Serializable data class ProjectOpenFailed(val exitCode: Int) : ClientToGtwMessage()
  @Serializable object Ping : ClientToGtwMessage()
  @Serializable object ClientAsksLogs : ClientToGtwMessage()
  @Serializable object ClientClosing : ClientToGtwMessage()
  @Serializable object ClientRestart : ClientToGtwMessage()
  @Serializable object ClientSelfRestart : ClientToGtwMessage()
}
