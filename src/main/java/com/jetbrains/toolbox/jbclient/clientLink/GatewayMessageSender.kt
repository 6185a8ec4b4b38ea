/*
 * Sends one gateway-to-client message to the connected client.
 */
package com.jetbrains.toolbox.jbclient.clientLink

import com.intellij.remoteDev.thinClientLink.GtwToClientMessage

interface GatewayMessageSender {
  fun send(message: GtwToClientMessage)
}
