package com.jetbrains.toolbox.jbclient.clientLink

import java.net.URI

/**
 * A handle towards a particular JBClient connection, represented by `clientLink=<url>` parameter like in the following example:
 *
 * `jetbrainsclient://localhost/join?clientLink=ws://127.0.0.1:52926/6e885499&joinLinkFingerprint=tggpAShVhF0`
 *
 */
interface JBClientConnectionHandle : ClientMessageReceiver {
  /**
   * Its fragment's fp parameter is compared on every fingerprint lookup, so updating the link
   * changes which fingerprint finds this handle.
   */
  val currentJoinLink: URI

  /**
   * Updates the current link, and potentially "replaces" it (closes the existing connection
   * and opens a "new" connection with the provided link) if the replace parameter is set to true
   */
  suspend fun updateJoinLink(link: URI, reconnectIfConnected: Boolean)

  /**
   * Causes the client to re-check the current join link
   */
  fun focusClient()

  /**
   * Notifies the handle that the reconnect sequence has started
   */
  suspend fun notifyReconnect()

  /**
   * Closes the connection asynchronously
   */
  fun close()

  /**
   * Waits until the connection is closed
   */
  suspend fun awaitClose()
}
