/*
 * Builds DownloadSessionImpl over an in-memory SettingsManager and checks what its OkHttp client
 * does against JDK HTTP and HTTPS servers on loopback. Each test changes the settings first and
 * then calls session(), which builds a new session from them. One server acts as the direct
 * target, the HTTP proxy and the host of the PAC file. The certificate test starts with a failed
 * handshake; CertificateManagerImpl then accepts the pending prompt, and the test checks the
 * keystore path in settings and a successful second handshake.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.nio.file.Path
import javax.net.ssl.SSLHandshakeException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import okhttp3.Dispatcher
import okhttp3.Request
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The download session's proxy (none, HTTP, SOCKS, PAC), its post redirect flag and the user keystore that an accepted certificate is stored in. */
class NetworkSettingsTest {
  /**
   * Settings live in a MutableStateFlow, and updateSettings applies the transform through update,
   * so sessions built afterwards see the change.
   */
  private val settings = object : SettingsManager {
    override val settings = MutableStateFlow(SelfSettings())
    override fun updateSettings(transform: (SelfSettings) -> SelfSettings) = settings.update(transform)
    override var proxyPassword = ""
    override var apiKeyHeaderValue = ""
  }

  /**
   * Certificates default to null; the other collaborators are empty lists, nulls, a no-op
   * authenticator callback and a fresh OkHttp Dispatcher.
   */
  private fun session(certificates: CertificateManagerContext? = null) =
    DownloadSessionImpl(settings, certificates, ProxyAuthenticator(settings) {}, null, null, emptyList(), emptyList(), Dispatcher())

  /**
   * A blocking GET on a new session that returns the body text; use closes the response, and a
   * missing body throws.
   */
  private fun get(url: String) = session().httpClient.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }

  /**
   * text.length is sent as the byte length; every reply here is ASCII, so the two are the same.
   */
  private fun reply(ex: HttpExchange, text: String) {
    ex.sendResponseHeaders(200, text.length.toLong()); ex.responseBody.use { it.write(text.toByteArray()) }
  }

  @Test
  fun `requests go direct, through an HTTP proxy or the one a PAC file names`() {
    val proxy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val port = proxy.address.port
    proxy.createContext("/") { reply(it, "proxied ${it.requestURI}") }
    // The more specific /proxy.pac context wins over /; the script sends feed.test through this
    // server and every other host direct.
    proxy.createContext("/proxy.pac") { reply(it, "function FindProxyForURL(url, host) { return host == 'feed.test' ? 'PROXY 127.0.0.1:$port' : 'DIRECT'; }") }
    proxy.start()
    try {
      fun use(type: ProxyType, url: String = "") =
        settings.updateSettings { it.copy(proxy = ProxySettings(type, url, "127.0.0.1", port)) }

      use(ProxyType.Disabled)
      // With the proxy disabled, the client has no proxy, and the server answers its own address
      // with a path-only URI.
      assertNull(session().httpClient.proxy)
      assertEquals("proxied /direct", get("http://127.0.0.1:$port/direct"))
      use(ProxyType.HTTP)
      // feed.test is never resolved locally: the HTTP proxy receives the full URL and answers it.
      assertEquals("proxied http://feed.test/feed.json", get("http://feed.test/feed.json"))
      // The server cannot speak SOCKS, so this case checks only the proxy type on the client and
      // sends no request.
      use(ProxyType.SOCKS)
      assertEquals(Proxy.Type.SOCKS, session().httpClient.proxy?.type())
      // The PAC file comes from the same server and routes feed.test back through it, so the reply
      // matches the HTTP case.
      use(ProxyType.Automatic, "http://127.0.0.1:$port/proxy.pac")
      assertEquals("proxied http://feed.test/feed.json", get("http://feed.test/feed.json"))
    } finally {
      proxy.stop(0)
    }
  }

  @Test
  fun `a post follows a redirect only when asked to`() = runBlocking {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    // /form answers 302 with Location /done and an empty body.
    server.createContext("/form") { it.responseHeaders.set("Location", "/done"); it.sendResponseHeaders(302, -1); it.close() }
    server.createContext("/done") { reply(it, "done") }
    server.start()
    try {
      val url = "http://127.0.0.1:${server.address.port}/form"
      // By default the redirect is not followed, so the first element of the result pair is a
      // Failed result with code 302.
      assertEquals(302, (session().post(url, emptyMap()).first as DownloadResult.Failed).code)
      // With followRedirect set to true, the post reaches /done, and the second element holds that
      // page's bytes.
      assertEquals("done", session().post(url, emptyMap(), emptyMap(), true).second.decodeToString())
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun `an accepted certificate goes to the user keystore and is trusted from then on`(@TempDir dir: Path) = runBlocking {
    // A self-signed certificate whose subject alternative name is localhost, so the hostname check
    // passes once the certificate is trusted.
    val held = HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").build()
    val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    // The server presents the held certificate over TLS.
    server.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(held).build().sslContext())
    server.createContext("/") { reply(it, "secure") }
    server.start()
    try {
      // With prompts enabled, a rejected certificate leaves a pending prompt that the test can
      // accept.
      val prompts = UntrustedCertificateHandlerImpl().apply { setCertificatePromptsEnabled(true) }
      // Accepted certificates go to a keystore at cacerts in the temp directory.
      val manager = CertificateManagerImpl(settings, dir.toOkioPath() / "cacerts", prompts)
      val url = "https://localhost:${server.address.port}/"
      // Each call builds a session from the manager's current context, so the second call picks up
      // the newly accepted certificate.
      fun call() = session(manager.currentContext()).httpClient.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }

      // The self-signed certificate is not trusted yet, so the handshake fails.
      assertFailsWith<SSLHandshakeException> { call() }
      // Exactly one prompt is pending; it is accepted by its id.
      manager.acceptCertificate(prompts.pendingUntrustedCertificatePrompts.value.single().id, true)

      // The settings now point the keystore at the cacerts path.
      assertEquals((dir.toOkioPath() / "cacerts").toString(), settings.settings.value.network.keystore?.location)
      assertEquals("secure", call())
    } finally {
      server.stop(0)
    }
  }
}
