/*
 * Serves websocket clients on /educationalProgress and creates a progress connection handle from
 * the sessionId query parameter.
 */
package com.jetbrains.toolbox.educational.progress

import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketClientFactory
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketOutlet
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketReceiver
import java.net.URI

class EducationalWebsocketProgressClientFactory(private val progressManager: EducationalProgressManager) : WebsocketClientFactory {
    override val path: String
        get() = "/educationalProgress"

    override fun get(uri: URI, queryParams: Map<String, List<String>>, outlet: WebsocketOutlet): WebsocketReceiver? {
        // Returns null when the parameter is absent or has no values. Only the first value is
        // used, and an empty one becomes SessionId.NULL.
        val sessionId = queryParams["sessionId"]?.firstOrNull() ?: return null
        return EducationalProgressConnectionHandle(
            SessionId.from(sessionId),
            progressManager,
            outlet,
        )
    }
}
