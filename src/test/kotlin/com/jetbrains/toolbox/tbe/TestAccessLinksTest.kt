package com.jetbrains.toolbox.tbe

import com.jetbrains.toolbox.protocolhandler.JetBrainsProtocolHandler
import com.jetbrains.toolbox.tbe.test.access.TestJetBrainsProtocolHandler
import java.net.URI
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** With test access, `jetbrains://test/...` links that reach the app are kept for GetHandledUrls. */
class TestAccessLinksTest {
    @Test
    fun `test links are recorded, other links are not taken`() = runBlocking {
        val testLinks = TestJetBrainsProtocolHandler()
        // The dispatcher is given only the test-links handler.
        val dispatcher = JetBrainsProtocolHandler(listOf(testLinks))
        dispatcher.handle("jetbrains://test/opened?from=browser")
        dispatcher.handle("jetbrains://toolbox/enterprise/config?url=x")
        // Only the test link is recorded, parsed as a URI; the enterprise config link is not
        // recorded.
        assertEquals(listOf(URI("jetbrains://test/opened?from=browser")), testLinks.arrivedLinks)
    }
}
