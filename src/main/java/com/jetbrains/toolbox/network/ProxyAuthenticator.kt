/*
 * OkHttp authenticator for proxy credentials. On OkHttp's preemptive challenge it adds Basic
 * Proxy-Authorization built from the configured username and stored password. On a real challenge
 * it passes the proxy's host:port to the prompt callback and returns null, which makes OkHttp give
 * up on the request.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.settings.SettingsManager
import java.net.InetSocketAddress
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class ProxyAuthenticator(
  private val settings: SettingsManager,
  private val credentialsPrompt: (endpoint: String) -> Unit
) : Authenticator {

  override fun authenticate(route: Route?, response: Response): Request? {
    val isPreemptive =
      response.challenges().find { it.scheme.equals("OkHttp-Preemptive", ignoreCase = true) } != null
    return if (isPreemptive) {
      addProxyAuthorizationHeader(response.request)
    } else {
      val credentialsEndpoint = route?.proxy?.address() as? InetSocketAddress
      val host = credentialsEndpoint?.hostName
      val port = credentialsEndpoint?.port
      credentialsPrompt("$host:$port")
      null
    }
  }

  private fun addProxyAuthorizationHeader(request: Request): Request {
    val proxyUserName: String = settings.settings.value.proxy.auth.username
    // With no username configured, the request goes out unchanged and without credentials.
    if (proxyUserName.isEmpty()) return request

    val proxyPassword: String = settings.proxyPassword
    val credential = Credentials.basic(proxyUserName, proxyPassword)
    return request.newBuilder().header("Proxy-Authorization", credential).build()
  }
}
