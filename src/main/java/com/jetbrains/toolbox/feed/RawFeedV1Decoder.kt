/*
 * Turns a signed, XZ-compressed feed stream into a FeedV1Json: the signature manager consumes the
 * stream and passes its inner stream to a block, which decompresses and parses it, and the result
 * comes back wrapped with certificates.
 */
package com.jetbrains.toolbox.feed

import java.io.InputStream
import org.slf4j.LoggerFactory
import org.tukaani.xz.XZInputStream

private val logger = LoggerFactory.getLogger(RawFeedV1Decoder::class.java)

class RawFeedV1Decoder(
    private val signatureManager: SignatureManager = SignatureManager(),
    private val feedParser: JsonFeedParser = JsonFeedParser.getDefault()
) {
    fun decode(feedXzSignedInputStream: InputStream): SignatureManager.ResultWithCerts<FeedV1Json> {
        return signatureManager.consumeAndVerify(feedXzSignedInputStream) { feedXzInputStream ->
            try {
                XZInputStream(feedXzInputStream).use { feedInputStream ->
                    feedParser.parse(feedInputStream)
                }
            } catch (t: Throwable) {
                logger.debug("Failed to parse JSON document. ${t.message}", t)
                // Any decompression or parse failure is logged at debug level, then rethrown as a
                // plain Exception that keeps the original as its cause.
                throw Exception("Failed to parse JSON. ${t.message}", t)
            }
        }
    }
}
