/*
 * Runs one OAuth2 authorization-code exchange, using a state, code challenge and code verifier
 * that are fixed at construction. authUrl merges the configured auth parameters with the redirect,
 * state and challenge into a query string. fetchFromCode checks the returned state, error and
 * redirect. tokenParams then builds the exchange body, makeHttpRequest posts it as a form or as
 * JSON and parses the reply, and getToken stamps an expiry from the clock. The same state value
 * goes into both the auth URL and the token request.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.NetworkConnectivityException
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.common.asString
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.parseJsonObject
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.getSession
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.tinylog.kotlin.Logger

class OAuth2ClientImpl(
  private val state: String,
  private val codeVerifier: String,
  private val codeChallenge: String,
  private val clock: Clock,
  override val authConfiguration: AuthConfiguration,
  override val baseUrl: String = authConfiguration.baseUrl
) : OAuth2Client {

  /**
   * Pairs are joined in map order, each key and value URL-encoded, e.g. state=s1 and scope=a b give "state=s1&scope=a+b".
   */
  private fun toQueryString(params: Map<String, String>): String {
    return params
      .map { URLEncoder.encode(it.key, Charsets.UTF_8) + "=" + URLEncoder.encode(it.value, Charsets.UTF_8) }
      .joinToString("&")
  }

  /**
   * Rebuilt from authParams on every read, so configuration changes show up in later reads.
   */
  override val authUrl: String
    get() = authConfiguration.authUrl + "?" + toQueryString(authParams)

  private val authParams: Map<String, String>
    get() {
      // Configured params are copied first, so the fixed keys below overwrite any entry with the
      // same name. For example, a configured state is replaced by this client's state.
      val result = mutableMapOf<String, String>()
      result.putAll(authConfiguration.authParams)
      authConfiguration.redirectUrl?.let {
        result["redirect_uri"] = it
      }
      result["state"] = state
      result[authConfiguration.codeChallengeParamName] = codeChallenge
      authConfiguration.codeChallengeMethod?.let {
        result["code_challenge_method"] = it
      }
      return result
    }

  override suspend fun fetchFromCode(response: OAuth2Response): OAuth2Token {
    val responseState = response.state
    // Checked first, so a response with a foreign state is rejected before its error or code is
    // looked at.
    if (responseState != state) {
      throw InvalidCodeException("Incorrect OAuth2 state provided: expected `$state` got `$responseState`")
    }
    val error = response.error
    val errorDescription = response.errorDescription
    if (!error.isNullOrEmpty()) {
      // Only these two exact strings become AuthorizationRejectionException. Any other non-empty
      // error ends in IllegalStateException.
      if (error == "user has rejected the consent" || errorDescription == "Scope request was rejected") {
        throw AuthorizationRejectionException("The authorization request was rejected. You are not logged in")
      }
      // A null description or hint appears as "null" in the message.
      error("${errorDescription}: ${response.errorHint}")
    }

    val code = response.code ?: error("OAuth2 code is missing")
    val responseRedirectUri = response.redirectUri
    val redirectUri = authConfiguration.redirectUrl
    // The redirect is compared only when the response carries one. If the configuration has no
    // redirectUrl, any supplied redirect fails the check and throws
    // AuthorizationRejectionException.
    if (responseRedirectUri != null) {
      check(redirectUri == responseRedirectUri) {
        throw AuthorizationRejectionException("Invalid redirect was provided: $responseRedirectUri")
      }
    }
    // Each header is added only when configured, so the map can be empty.
    val headers = buildMap<String, String> {
      authConfiguration.authHeader?.let {
        put("Authorization", it)
      }

      authConfiguration.requestId?.let {
        put("X-Request-Id", it)
      }
    }
    return getToken(
      tokenParams(code),
      authConfiguration.tokenUrl,
      headers
    )
  }

  private fun tokenParams(code: String): Map<String, String> {
    // The same override order as authParams applies: configured token params first, then the
    // verifier, code, state and redirect replace any clashing keys.
    val requestParams = mutableMapOf<String, String>()
    requestParams.putAll(authConfiguration.tokenParams)
    requestParams[authConfiguration.verifierParamName] = codeVerifier
    requestParams["code"] = code
    requestParams["state"] = state
    authConfiguration.redirectUrl?.let {
      requestParams["redirect_uri"] = it
    }
    return requestParams
  }

  private suspend fun getToken(
    data: Map<String, String>,
    url: String,
    headers: Map<String, String>
  ): OAuth2Token {
    // Expiry is counted from the moment the request is sent
    val expirationNow = clock.now()
    val json = makeHttpRequest(url, data, headers)
    // A reply that still contains an error key fails here, before it is decoded as a token.
    if (json.containsKey("error")) {
      error("Failed to refresh OAuth2 token: ${json["error"].asString()}")
    }
    val result = jsonx.decodeFromJsonElement(OAuth2Token.serializer(), json)

    val expiresIn = result.expiresIn
    // For example, a request sent at time T with an expiresIn of one hour gives expiresAt T plus
    // one hour. A missing expiresIn leaves expiresAt null.
    val instant = if (expiresIn != null) expirationNow.plus(expiresIn) else null
    return result.copy(expiresAt = instant)
  }

  private suspend fun makeHttpRequest(
    url: String,
    data: Map<String, String>,
    headers: Map<String, String>,
  ): JsonObject {
    // The session comes from the calling coroutine's context rather than being held by the client.
    val session = coroutineContext.getSession()
    val (authResult, reply) = try {
      when (authConfiguration.contentType) {
        ContentType.FORM_URL_ENCODED -> session.post(url, data, headers, true)
        ContentType.JSON -> session.post(url, data.toJsonObject(), headers, true)
      }
    } catch (t: Throwable) {
      // If the coroutine was cancelled, this rethrows cancellation, so it is not reported as a
      // token failure. Otherwise the failure is logged and rethrown as IllegalStateException.
      coroutineContext.ensureActive()
      val error = "Failed to receive OAuth2 tokens: ${t.message}"
      Logger.warn(t) { error }
      error(error)
    }

    // NotConnected becomes NetworkConnectivityException and Failed becomes
    // AuthorizationRejectionException with the reply body. Every other result goes on to JSON
    // parsing.
    when (authResult) {
      is DownloadResult.NotConnected -> throw NetworkConnectivityException("Couldn't connect to $url: ${authResult.error}")
      is DownloadResult.Failed -> {
        // Cancellation is propagated, any other decoding failure falls back to a placeholder
        val payload = try {
          String(reply, Charsets.UTF_8)
        } catch (e: CancellationException) {
          throw e
        } catch (t: Throwable) {
          "N/A"
        }
        throw AuthorizationRejectionException("Failed to refresh OAuth2 token: ${authResult.error}: $payload")
      }
      else -> Unit
    }

    return try {
      parseJsonObject(reply)
    } catch (t: Throwable) {
      errorResult("Failed to parse OAuth token JSON response: ${t.message}", t)
    }
  }

  /**
   * Every value becomes a JSON string, so a value of 5 is sent as "5", not as the number 5.
   */
  private fun Map<String, String>.toJsonObject(): JsonObject =
    JsonObject(map { it.key to JsonPrimitive(it.value) }.toMap())
}
