/*
 * Handles toolbox deep links whose path starts with /space/connect by reading the url query
 * parameter and asking the service manager to connect a "space" service with it; links without
 * that parameter are logged and ignored.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import org.tinylog.kotlin.Logger
import java.net.URI

class SpaceLoginProtocolHandler(private val serviceManager: ServiceManager) : ProtocolHandler {

    override fun canHandle(uri: URI): Boolean {
        return uri.host == "toolbox" && uri.path.startsWith("/space/connect")
    }

    override suspend fun handle(uri: URI) {
        val query = uri.parseQuery()
        val url = query["url"]

        if (url == null) {
            Logger.warn("No url param was provided: $uri")
            return
        }

        serviceManager.connect("space", SpaceServiceConfig(url))
    }

}
