/*
 * Gzip-compresses a wrapped request body once at construction and sends those bytes with a known
 * length.
 */
package com.jetbrains.toolbox.ea

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import okio.buffer

class GzippedRequestBody(requestBody: RequestBody) : RequestBody() {
    /**
     * Closing the gzip sink through use writes its trailer, so the buffer is complete before
     * contentLength reads its size.
     */
    private val gzipped = Buffer().also {
        GzipSink(it).buffer().use { sink ->
            requestBody.writeTo(sink)
        }
    }

    override fun contentType(): MediaType = "application/x-www-form-urlencoded; charset=UTF-8".toMediaType()

    override fun contentLength(): Long = gzipped.size

    override fun writeTo(sink: BufferedSink) {
        gzipped.copyTo(sink.buffer)
    }
}
