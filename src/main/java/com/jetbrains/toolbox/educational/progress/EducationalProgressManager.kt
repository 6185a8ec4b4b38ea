/*
 * Keeps one connection handle per session id in a concurrent map and forwards progress events to
 * it as JSON text.
 */
package com.jetbrains.toolbox.educational.progress

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import org.tinylog.kotlin.Logger

class EducationalProgressManager {
    private val _sessions = ConcurrentHashMap<SessionId, EducationalProgressConnectionHandle>()

    val sessions: Map<SessionId, EducationalProgressConnectionHandle>
        get() = _sessions

    fun addSession(sessionId: SessionId, connectionHandle: EducationalProgressConnectionHandle) {
        if (sessionId == SessionId.NULL) return
        // A later connection with the same id replaces the earlier one.
        _sessions[sessionId] = connectionHandle
    }

    fun removeSession(sessionId: SessionId, connectionHandle: EducationalProgressConnectionHandle) {
        // The two-argument remove deletes only when the id still maps to this handle.
        _sessions.remove(sessionId, connectionHandle)
    }

    fun reportProgress(
        sessionId: SessionId,
        message: ProgressEvent,
    ) {
        Logger.debug("Report progress. sessionId: ${sessionId.value}, message: $message")
        // Events for sessions without a live connection are dropped after logging.
        val client = _sessions[sessionId] ?: return
        val rawMessage = Json.encodeToJsonElement(message).toString()
        client.send(rawMessage)
    }
}
