/*
 * Handles gateway URIs with the /enable or /disable path by writing a boolean into the internal
 * gateway setting.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.SettingsManager
import java.net.URI

class GatewayEnableProtocolHandler(private val settingsManager: SettingsManager) : ProtocolHandler {
    override fun canHandle(uri: URI): Boolean {
        // Both host and path must match exactly, so a path such as /enable/ is rejected.
        return uri.host == "gateway" && (uri.path == "/enable" || uri.path == "/disable")
    }

    override suspend fun handle(uri: URI) {
        // No other path reaches this point, because canHandle rejects it, so there is no else
        // branch.
        when (uri.path) {
            "/enable" -> enable(true)
            "/disable" -> enable(false)
        }
    }

    private fun enable(value: Boolean) {
        // Nested copies replace only the gateway flag and keep every other setting.
        settingsManager.updateSettings { current ->
            current.copy(
                internal = current.internal.copy(
                    gateway = value
                )
            )
        }
    }
}
