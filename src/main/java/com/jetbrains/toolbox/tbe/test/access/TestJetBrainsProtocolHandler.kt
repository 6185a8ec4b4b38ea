package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import org.tinylog.kotlin.Logger
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Registered only with test access: takes `jetbrains://test/...` links and keeps them, in arrival
 * order, so that the GetHandledUrls command can tell a test which links reached the app.
 */
class TestJetBrainsProtocolHandler : ProtocolHandler {
    val arrivedLinks: MutableList<URI> = CopyOnWriteArrayList()

    override fun canHandle(uri: URI): Boolean = uri.host == "test"

    override suspend fun handle(uri: URI) {
        Logger.info("Test link arrived: $uri")
        arrivedLinks.add(uri)
    }
}
