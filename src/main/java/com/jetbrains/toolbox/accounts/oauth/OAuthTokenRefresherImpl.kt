/*
 * Refreshes an OAuth2 access token by posting an account's stored refresh token to a server
 * endpoint and turning the reply into a new stored token. refresh checks the old token and picks a
 * session ID. fetchRefreshedToken then builds the request from the subclass's
 * RefreshConfiguration, sends it, and maps connection, HTTP and parsing failures to LookupResult
 * variants. On success the subclass's updateToken merges the fresh OAuth2Token into the previous
 * token.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.LookupResult
import com.jetbrains.toolbox.accounts.RefreshConfigurationImpl
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.api.core.auth.RefreshConfiguration
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.BlockingCalls
import com.jetbrains.toolbox.network.DownloadResult
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger
import java.util.UUID
import kotlin.coroutines.coroutineContext

/**
 * Subclasses supply the per-account endpoint settings and decide how a refreshed token is stored;
 * displayName is used only in log messages.
 */
abstract class OAuthTokenRefresherImpl<A : Account, SAT : SecureAccountToken>(
    private val displayName: String,
    private val downloadManager: BasicDownloadManager,
    private val clock: Clock,
) : TokenRefresher<A, SAT> {

    /**
     * A blank refresh token returns NotFound with no network call; otherwise the fetch result
     * passes through, and only Found is rewrapped as the subclass token.
     */
    override suspend fun refresh(account: A, previousToken: SAT): LookupResult<SAT> {
        val accountInfo = "$displayName / ${account.id}"
        Logger.info("Refreshing OAuth token for $accountInfo using blocking call `${coroutineContext[BlockingCalls] != null}`")
        val refreshToken = previousToken.refreshToken
        if (refreshToken.isBlank()) {
            Logger.error("OAth token for $accountInfo can't be refreshed: stored refresh token is blank")
            return LookupResult.NotFound("Stored refresh token is blank")
        }

        val refreshConfig = createRefreshConfiguration(account)
        // An existing requestId is reused so repeated refreshes share one ID. A new UUID is made
        // only when a RefreshConfigurationImpl asks for one; otherwise no X-Request-Id header is
        // sent.
        val sessionId = previousToken.requestId ?: if ((refreshConfig as? RefreshConfigurationImpl)?.createRequestIdIfAbsent == true) {
            UUID.randomUUID().toString()
        } else null
        if (sessionId != null) {
            Logger.info("Using session ID '$sessionId' for $accountInfo")
        } else {
            Logger.debug("No session ID for $accountInfo")
        }
        return when (val result = fetchRefreshedToken(refreshConfig, refreshToken, sessionId)) {
            is LookupResult.Found -> {
                Logger.info("OAuth token refresh for $accountInfo has finished successfully")
                LookupResult.Found(updateToken(previousToken, result.value, sessionId))
            }
            is LookupResult.Unavailable -> {
                Logger.error("OAuth token refresh for $accountInfo has finished with Unavailable error: ${result.message}")
                result
            }
            is LookupResult.NotFound -> {
                Logger.error("OAuth token refresh for $accountInfo has finished with NotFound error: ${result.message}")
                result
            }
        }
    }

    private suspend fun fetchRefreshedToken(
        refreshConfig: RefreshConfiguration,
        refreshToken: String,
        sessionId: String?
    ): LookupResult<OAuth2Token> {
        // Taken before sending, so expiry counts from the send time and a slow reply makes the
        // token expire slightly early rather than late.
        val requestTime = clock.now()
        val downloadSession = downloadManager.createSession()
        // With map plus the right side wins, so a refresh_token key in the configured parameters
        // is replaced by the stored one.
        val refreshParams = refreshConfig.parameters +
                mapOf("refresh_token" to refreshToken)
        val refreshRequestHeaders = buildMap {
            refreshConfig.authorization?.let {
                put("Authorization", it)
            }
            sessionId?.let {
                put("X-Request-Id", it)
            }
        }
        val (result, response) = try {
            when (refreshConfig.contentType) {
                ContentType.FORM_URL_ENCODED -> {
                    downloadSession.post(
                        url = refreshConfig.refreshUrl,
                        params = refreshParams,
                        headers = refreshRequestHeaders,
                        followRedirect = true,
                    )
                }

                ContentType.JSON -> {
                    // Each parameter becomes a JSON string value, e.g. grant_type=refresh_token
                    // gives {"grant_type":"refresh_token"}.
                    val parameters = JsonObject(refreshParams.map { Pair(it.key, JsonPrimitive(it.value)) }.toMap())
                    downloadSession.post(
                        url = refreshConfig.refreshUrl,
                        body = parameters,
                        headers = refreshRequestHeaders,
                        followRedirect = true,
                    )
                }
            }
        } catch (e: Exception) {
            // Rethrows if the coroutine was cancelled, so a cancellation is not reported as
            // NotFound.
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Failed to receive OAuth2 tokens")
            return LookupResult.NotFound("Failed to receive OAuth2 tokens: ${e.message}")
        }

        // Decoded before the result check so that a Failed message can include the server's reply
        // body.
        val responseText = response.decodeToString()
        // Only a failure to connect maps to Unavailable; every other outcome that is not
        // Downloaded becomes NotFound.
        when (result) {
            is DownloadResult.NotConnected -> return LookupResult.Unavailable("Couldn't connect to ${refreshConfig.refreshUrl}: ${result.error}")
            is DownloadResult.Failed -> return LookupResult.NotFound("Failed to refresh OAuth2 token: ${result.error}: $responseText")
            is DownloadResult.Downloaded -> {}
            else -> return LookupResult.NotFound("Unexpected error: $result")
        }

        val responseJson = try {
            jsonx.parseToJsonElement(responseText).jsonObject
        } catch (e: Exception) {
            return LookupResult.NotFound("Auth server reply <$responseText> is not a valid JSON object: ${e.message}")
        }
        // A reply carrying an "error" field is rejected even though the download succeeded.
        if ("error" in responseJson) {
            return LookupResult.NotFound("Auth server responded with an error: $responseText")
        }

        return try {
            val oauth2Token = jsonx.decodeFromJsonElement(OAuth2Token.serializer(), responseJson)
            // For a request sent at time T with expiresIn of one hour, expiresAt is T plus one
            // hour; a null expiresIn leaves expiresAt null.
            val expiresAt = oauth2Token.expiresIn?.let { requestTime + it }
            LookupResult.Found(oauth2Token.copy(expiresAt = expiresAt))
        } catch (e: Exception) {
            LookupResult.NotFound("Auth server reply <$responseText> couldn't be parsed to an OAuth2 token: ${e.message}")
        }
    }

    /**
     * Called once per refresh to get the URL, parameters, authorization header and body encoding.
     */
    protected abstract fun createRefreshConfiguration(account: A): RefreshConfiguration

    /**
     * Also receives the session ID sent with the request, which may be null, so it can be kept for
     * the next refresh.
     */
    protected abstract fun updateToken(previousToken: SAT, token: OAuth2Token, requestId: String?): SAT
}
