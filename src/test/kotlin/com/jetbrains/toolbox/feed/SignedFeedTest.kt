/*
 * Fetches the signed feed that `FeedStandIn` serves and decodes it with `RawFeedV1Decoder`, which
 * checks the signature before parsing. It also decodes the larger feed served once `withUpdate` is
 * set, and shows that one changed byte makes decoding throw.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.standin.FeedStandIn
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.URI
import kotlin.test.assertEquals

/** The stand-in's feed, fetched over HTTP, passes the signature check against the bundled feed-ca.crt. */
class SignedFeedTest {
    @Test
    fun `signed feed from the stand-in is verified and parsed, a tampered one is refused`() {
        // The server runs until `stop` in the finally block, so a failed assertion does not leave
        // it running.
        val standIn = FeedStandIn().start()
        try {
            val bytes = URI(standIn.feedUrl).toURL().readBytes()
            val feed = RawFeedV1Decoder().decode(bytes.inputStream()).result
            assertEquals(listOf("demo-ide", "demo-ide", "demo-editor"), feed.feedItems.map { it.applicationType.value })
            // With `withUpdate` set, the same URL serves a feed of five items instead of three.
            standIn.withUpdate = true
            assertEquals(5, RawFeedV1Decoder().decode(URI(standIn.feedUrl).toURL().openStream()).result.feedItems.size)
            // The bytes were already decoded above, so changing the middle byte only affects the
            // decode below.
            bytes[bytes.size / 2] = (bytes[bytes.size / 2] + 1).toByte()
            assertThrows<Exception> { RawFeedV1Decoder().decode(bytes.inputStream()) }
        } finally {
            standIn.stop()
        }
    }
}
