/*
 * Helpers shared by the Netty HTTP server. createStatusResponse builds a small response that names
 * a status: an empty body for HEAD requests, otherwise a short HTML page or plain text with an
 * optional description. addHttpServerCodec appends, in this order, the response encoder, request
 * decoder, request aggregator, a chunked writer and a CORS handler. Because of that order, the
 * CORS handler and anything added later see aggregated full requests.
 */
package com.jetbrains.toolbox.network.util

import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.ByteBufUtil
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelPipeline
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaderValues
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpRequestDecoder
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpResponseEncoder
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.cors.CorsConfigBuilder
import io.netty.handler.codec.http.cors.CorsHandler
import io.netty.handler.stream.ChunkedWriteHandler

import java.nio.CharBuffer

import kotlin.text.Charsets

@Suppress("SpellCheckingInspection")
fun createStatusResponse(responseStatus: HttpResponseStatus,
                         request: HttpRequest?,
                         description: String? = null,
                         usePlainText: Boolean = false): HttpResponse {
  // A HEAD response must carry no body, so the buffer is empty and no content type is set.
  if (request != null && request.method() == HttpMethod.HEAD) {
    return DefaultFullHttpResponse(HttpVersion.HTTP_1_1, responseStatus, Unpooled.EMPTY_BUFFER)
  }
  else {
    val content = buildString {
      // HttpResponseStatus prints code and reason, e.g. "404 Not Found"; in plain text mode with
      // description "no such file" the body is "404 Not Found\nno such file".
      val message = responseStatus.toString()
      if (usePlainText) {
        append(message)
        if (description != null) {
          append("\n").append(description)
        }
      }
      else {
        append("<!doctype html><title>").append(message).append("</title>")
          .append("<h1 style=\"text-align: center\">").append(message).append("</h1>")

        if (description != null) {
          append("<p>").append(description).append("</p>")
        }
      }
    }

    // The UTF-8 bytes go into a buffer from the default allocator, and that buffer becomes the
    // response body.
    val byteBuffer = ByteBufUtil.encodeString(ByteBufAllocator.DEFAULT, CharBuffer.wrap(content), Charsets.UTF_8)
    val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, responseStatus, byteBuffer)
    response.headers().set(HttpHeaderNames.CONTENT_TYPE, if (usePlainText) HttpHeaderValues.TEXT_PLAIN else HttpHeaderValues.TEXT_HTML)
    return response
  }
}

fun addHttpServerCodec(pipeline: ChannelPipeline) {
  pipeline.addLast("httpRequestEncoder", HttpResponseEncoder())
  pipeline.addLast("httpRequestDecoder", HttpRequestDecoder(16384, 16384, 8192))
  // Merges each request into one FullHttpRequest up to this many bytes; Netty answers oversized
  // requests with 413.
  pipeline.addLast("httpObjectAggregator", HttpObjectAggregator(188743680))
  // Checked by type so a pipeline that already has a chunked writer does not get a second one.
  if (pipeline.get(ChunkedWriteHandler::class.java) == null) {
    pipeline.addLast("chunkedWriteHandler", ChunkedWriteHandler())
  }
  // Any origin is allowed, and preflight requests are answered with exactly these methods and
  // headers.
  val cors = CorsConfigBuilder
    .forAnyOrigin()
    .shortCircuit()
    .allowedRequestMethods(HttpMethod.GET, HttpMethod.POST, HttpMethod.PUT, HttpMethod.DELETE, HttpMethod.HEAD, HttpMethod.PATCH)
    .allowedRequestHeaders("origin", "accept", "authorization", "content-type", "x-ijt", "x-requested-with")
    .build()
  pipeline.addLast("corsHandler", CorsHandler(cors))
}
