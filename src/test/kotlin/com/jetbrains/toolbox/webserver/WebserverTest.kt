/*
 * Holds two tests. The first starts the real web server on a free local port and sends GETs with
 * Java's HttpClient. A listed origin gets the build number as JSON with its origin echoed in the
 * CORS header, while another origin gets 403. The second feeds a raw HTTP/1.1 request through an
 * embedded Netty channel holding the HTTP codec and the request delegator. It gathers the bytes
 * written back, parses the header block, and checks that a foreign origin and a null origin each
 * get a wildcard allowed origin and no credentials header.
 */
package com.jetbrains.toolbox.webserver

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.UIGlobalStateManager
import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.httpServer.HttpRequestDelegator
import com.jetbrains.toolbox.network.util.addHttpServerCodec
import com.jetbrains.toolbox.tools.model.AvailableTools
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.embedded.EmbeddedChannel
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.jupiter.api.Test

/**
 * The local web server answers a listed browser origin's GET /version and refuses other origins;
 * the built-in server (whose port /educationalInfo hands to browser pages) shares no credentials by CORS.
 */
class WebserverTest {
  @Test
  fun `version is served to listed origins only`() {
    // Binding port 0 lets the system pick a free port; the socket is closed at once so the server
    // can bind that port itself.
    val port = ServerSocket(0).use { it.localPort }
    // /version never reaches the tool manager.
    val toolManager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ToolManager::class.java)) { _, m, _ -> error("unused: ${m.name}") } as ToolManager
    // use closes the server when the block ends, also when an assertion fails.
    WebserverImpl(toolManager, MutableStateFlow(AvailableTools.empty), UIGlobalStateManager(), SimpleRateLimiter(), port, emptyList()).use {
      // Each call makes a new client and blocks until the whole body has been read as a string.
      fun get(path: String, origin: String) = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI("http://localhost:$port$path")).header("Origin", origin).build(), HttpResponse.BodyHandlers.ofString())

      val version = get("/version", "https://www.portal.example")
      assertEquals(200, version.statusCode())
      assertEquals("""{"build":"${Build.buildNumber}"}""", version.body())
      assertEquals("https://www.portal.example", version.headers().firstValue("Access-Control-Allow-Origin").get())
      // An origin that is not on the list is refused.
      assertEquals(403, get("/version", "https://elsewhere.test").statusCode())
    }
  }

  @Test
  fun `built-in server allows no credentials or null origin to browser pages`() {
    // The response head's headers, lower-cased, for a GET from the given origin.
    fun headers(origin: String): Map<String, String> {
      // The codec turns raw bytes into requests and turns responses back into bytes; the
      // delegator, given an empty list, answers the request.
      val channel = EmbeddedChannel().apply { addHttpServerCodec(pipeline()); pipeline().addLast(HttpRequestDelegator(emptyList())) }
      channel.writeInbound(Unpooled.copiedBuffer("GET / HTTP/1.1\r\nHost: localhost\r\nOrigin: $origin\r\n\r\n", Charsets.US_ASCII))
      // Reads outbound buffers until none is left, copies each one's text and releases it, since
      // Netty buffers are reference counted.
      val text = generateSequence { channel.readOutbound<ByteBuf>() }.joinToString("") { it.toString(Charsets.US_ASCII).also { _ -> it.release() } }
      // Releases whatever is still queued in the channel in either direction.
      channel.finishAndReleaseAll()
      // Keeps the head before the blank line, drops the status line and splits each header at its
      // first colon, lower-casing the name since HTTP header names are case-insensitive; for
      // example, Access-Control-Allow-Origin: * becomes access-control-allow-origin to *.
      return text.substringBefore("\r\n\r\n").lines().drop(1).associate { it.substringBefore(":").lowercase() to it.substringAfter(": ") }
    }

    val foreign = headers("https://foreign.example")
    assertEquals("*", foreign["access-control-allow-origin"])
    assertNull(foreign["access-control-allow-credentials"])
    // The literal origin null, which browsers send from sandboxed or file pages, gets the same
    // answer as a foreign origin.
    val nullOrigin = headers("null")
    assertEquals("*", nullOrigin["access-control-allow-origin"])
    assertNull(nullOrigin["access-control-allow-credentials"])
  }
}
