/*
 * Callbacks for each message arriving from a client, and for a gateway sender connecting or
 * disconnecting.
 */
package com.jetbrains.toolbox.jbclient.clientLink

import com.intellij.remoteDev.thinClientLink.ClientToGtwMessage

interface ClientMessageReceiver {
  fun receive(message: ClientToGtwMessage)
  fun connected(sender: GatewayMessageSender)
  fun disconnected(sender: GatewayMessageSender)
}
