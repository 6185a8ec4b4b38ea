/*
 * Binds one websocket connection to a progress session. Connecting registers it with
 * EducationalProgressManager, disconnecting unregisters it, and send writes the manager's encoded
 * messages to the outlet.
 */
package com.jetbrains.toolbox.educational.progress

import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketOutlet
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketReceiver
import org.tinylog.kotlin.Logger

class EducationalProgressConnectionHandle(
    private val sessionId: SessionId,
    private val progressManager: EducationalProgressManager,
    private val outlet: WebsocketOutlet,
) : WebsocketReceiver {
    override fun connected() {
        Logger.debug("Client connected. sessionId: ${sessionId.value}")
        // The manager ignores a NULL session id, so such clients never receive progress.
        progressManager.addSession(sessionId, this)
    }

    override fun receive(msg: String) {
        // No received messages expected, ignore
    }

    override fun disconnected() {
        Logger.debug("Client disconnected. sessionId: ${sessionId.value}")
        // Removal is keyed on this handle too, so it cannot drop a newer connection for the same
        // id.
        progressManager.removeSession(sessionId, this)
    }

    fun send(message: String) {
        Logger.debug("Sending message. sessionId: ${sessionId.value}, message: $message")
        outlet.send(message)
    }
}
