package com.jetbrains.toolbox.webserver

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.UIGlobalStateManager
import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.jupiter.api.Test

/** The local web server answers a listed browser origin's GET /version and refuses other origins. */
class WebserverTest {
  @Test
  fun `version is served to listed origins only`() {
    val port = ServerSocket(0).use { it.localPort }
    // /version never reaches the tool manager.
    val toolManager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ToolManager::class.java)) { _, m, _ -> error("unused: ${m.name}") } as ToolManager
    WebserverImpl(toolManager, MutableStateFlow(AvailableTools.empty), UIGlobalStateManager(), SimpleRateLimiter(), port, emptyList()).use {
      fun get(path: String, origin: String) = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI("http://localhost:$port$path")).header("Origin", origin).build(), HttpResponse.BodyHandlers.ofString())

      val version = get("/version", "https://www.portal.example")
      assertEquals(200, version.statusCode())
      assertEquals("""{"build":"${Build.buildNumber}"}""", version.body())
      assertEquals("https://www.portal.example", version.headers().firstValue("Access-Control-Allow-Origin").get())
      assertEquals(403, get("/version", "https://elsewhere.test").statusCode())
    }
  }
}
