/*
 * Builds a form request from an AuthRequest and sends it synchronously with OkHttp. The JSON reply
 * becomes a secure token whose expiry is fixed from the current time.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.jba.JBAConstants
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.jsonx
import kotlinx.datetime.Clock
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Test access only: signs a test user in to the account service with e-mail and password (the
 * password grant of the account service's token endpoint), without a browser.
 */
class TestAuthenticationService(
    private val tokenUrl: String = JBAConstants.JBA_OAUTH_FALLBACK_URL + "/oauth2/token",
    private val client: OkHttpClient = OkHttpClient(),
) {
    fun fetchToken(request: AuthRequest): JetBrainsAccountSecureToken {
        // Scopes are joined by single spaces, so ["a", "b"] is sent as "a b".
        val body = FormBody.Builder()
            .add("grant_type", "password")
            .add("username", request.email)
            .add("password", request.password)
            .add("client_id", request.clientId)
            .add("scope", request.scope.joinToString(" "))
            .build()
        // execute blocks the calling thread. use closes the response on every path, including when
        // the check fails.
        client.newCall(Request.Builder().url(tokenUrl).post(body).build()).execute().use { response ->
            check(response.isSuccessful) { "Token request for ${request.email} failed: HTTP ${response.code}" }
            val token = jsonx.decodeFromString(OAuth2Token.serializer(), response.body.string())
            // expiresIn is relative, so adding it to now gives an absolute expiresAt, for example
            // 3600 seconds after this call. Without expiresIn, expiresAt is set to null.
            return JetBrainsAccountSecureToken(token.copy(expiresAt = token.expiresIn?.let { Clock.System.now() + it }))
        }
    }
}
