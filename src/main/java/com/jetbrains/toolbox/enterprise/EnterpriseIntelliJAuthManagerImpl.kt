/*
 * Answers an IDE's request for an IDE Services access token. handleCommand builds a response with
 * grabEnterpriseToken and then POSTs it as JSON to the callback URL carried in the request.
 * grabEnterpriseToken needs an active Enterprise organization config, waits for an active
 * enterprise account, and reuses or refreshes that account's token. It adds custom headers and
 * proxy settings to the token, and turns failures into a typed Error response instead of throwing
 * them. Proxy settings are either copied from the user's manual settings or read from a download
 * session's HTTP client.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.NetworkConnectivityException
import com.jetbrains.toolbox.accounts.getEnterprise
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.allHeadersFrom
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManager
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger

/**
 * Two EnterpriseConfigManager values are injected: config gates token requests, while
 * enterpriseConfigManager supplies the server URL used for proxy selection.
 */
internal class EnterpriseIntelliJAuthManagerImpl(
    private val accountManager: AccountManager,
    private val config: EnterpriseConfigManager,
    private val downloadManager: DownloadManager,
    private val settingsManager: SettingsManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val intelliJResponseManager: IntelliJResponseManager,
    private val customHeaderContributors: List<CustomHeaderContributor>,
    private val clock: Clock,
) : EnterpriseIntelliJAuthManager {

    /**
     * Only encoding is done with this instance; encodeDefaults makes properties left at their
     * default values, such as an unset configurationUrl, appear in the JSON sent to the IDE.
     */
    private val json = Json {
        this.ignoreUnknownKeys = true
        this.isLenient = true
        this.prettyPrint = true
        this.encodeDefaults = true
    }

    /**
     * A response is always delivered, even when the token fetch failed, because
     * grabEnterpriseToken reports failures as an Error value rather than an exception.
     */
    override suspend fun handleCommand(request: EnterpriseIntelliJAuthRequest) {
        Logger.info("Starting to handle IDE token request")
        val responseData = grabEnterpriseToken(
            requireNew = request.requireNew,
        )
        deliverResponse(request, responseData)
    }

    override suspend fun grabEnterpriseToken(
        requireNew: Boolean,
    ): EnterpriseIntelliJAuthResponse {
        return runCatching {
            // A missing config raises IllegalStateException, which the catch-all branch below
            // reports as OTHER_ERROR.
            config.config.value ?: error("No active Enterprise organization is available.")
            Logger.info("Awaiting active Enterprise Account")
            val account = accountManager.getEnterprise()
            // If no account appears within 30 seconds, the timeout yields null, and the resulting
            // LoginRequiredException maps to LOGIN_REQUIRED.
            val enterpriseAccount = withTimeoutOrNull(30.seconds) { account.activeAccount.firstNotNull() }
                ?: throw LoginRequiredException("No active Enterprise Account.")

            Logger.info("Fetching token")
            val authToken = if (requireNew) {
                account.getAuth(enterpriseAccount.id, refresh = true)
            } else {
                val existingAuthToken = account.getAuth(enterpriseAccount.id, refresh = false)
                val expiresAt = existingAuthToken.expiresAt
                // The token is refreshed when it expires less than one minute from now, including
                // already expired tokens. For example, a token expiring in 40 seconds fails the
                // check because now plus 60 seconds is later than expiresAt. A token without
                // expiresAt is reused as is.
                if (expiresAt != null && (expiresAt < clock.now() || clock.now() + 1.minutes > expiresAt)) {
                    Logger.info("Refreshing token which is expired or is close to its expiration time. expiresAt=$expiresAt")
                    account.getAuth(enterpriseAccount.id, refresh = true)
                } else {
                    existingAuthToken
                }
            }
            Logger.info("Fetched token will expire at ${authToken.expiresAt}")

            // A header starting with "Bearer " is sent only as accessToken. Any other header is
            // also added as an Authorization header, and accessToken then holds the whole header
            // unchanged because removePrefix finds nothing to strip.
            val headers = if (authToken.header.startsWith("Bearer ")) {
                customHeaderContributors.allHeadersFrom()
            } else {
                customHeaderContributors.allHeadersFrom() + ("Authorization" to authToken.header)
            }
            // When the token has no expiry, the IDE is told it expires five minutes from now.
            EnterpriseIntelliJAuthResponse.Success(
                accessToken = authToken.header.removePrefix("Bearer "),
                expiresAt = authToken.expiresAt ?: (clock.now() + 5.minutes),
                additionalHeaders = headers,
                proxy = proxySettings()
            )
        }.getOrElse { throwable ->
            when (throwable) {
                is LoginRequiredException -> {
                    Logger.warn(
                        throwable,
                        "Failed to get JetBrains IDE Services access token. Login Required."
                    )
                    EnterpriseIntelliJAuthResponse.Error(
                        error = EnterpriseIntelliJAuthResponse.Error.Type.LOGIN_REQUIRED,
                        message = "Failed to get JetBrains IDE Services access token. ${throwable.message}"
                    )
                }

                is NetworkConnectivityException -> {
                    Logger.warn(
                        throwable,
                        "Failed to get JetBrains IDE Services access token. Network error."
                    )
                    EnterpriseIntelliJAuthResponse.Error(
                        error = EnterpriseIntelliJAuthResponse.Error.Type.CONNECTION_ERROR,
                        message = "Failed to get JetBrains IDE Services access token. ${throwable.message}"
                    )
                }

                else -> {
                    // runCatching also catches CancellationException, so this rethrows when the
                    // coroutine has been cancelled instead of reporting cancellation as
                    // OTHER_ERROR.
                    currentCoroutineContext().ensureActive()
                    Logger.warn(throwable, "Failed to get JetBrains IDE Services access token.")
                    EnterpriseIntelliJAuthResponse.Error(
                        error = EnterpriseIntelliJAuthResponse.Error.Type.OTHER_ERROR,
                        message = "Failed to get JetBrains IDE Services access token. ${throwable.message}"
                    )
                }
            }
        }
    }

    private suspend fun deliverResponse(req: EnterpriseIntelliJAuthRequest, resData: EnterpriseIntelliJAuthResponse) {
        try {
            // The result is serialized as the sealed EnterpriseIntelliJAuthResponse type, so
            // Success and Error share one serializer.
            val responseData = json.encodeToString(EnterpriseIntelliJAuthResponse.serializer(), resData)
            // The callback token from the request authenticates this POST to the IDE, and
            // Connection: close stops the connection from being kept for reuse.
            val okhttpRequest = Request.Builder()
                .post(responseData.toRequestBody("application/json".toMediaType()))
                .url(req.callbackUrl)
                .header("User-Agent", Build.userAgent)
                .header("Authorization", req.callbackToken)
                .header("Connection", "close")
                .build()

            val okhttpResponse = intelliJResponseManager.httpClient.newCall(okhttpRequest).await()
            // use closes the response on both the success and the failure path.
            okhttpResponse.use { response ->
                if (response.isSuccessful) {
                    Logger.info("Delivered enterprise token to ${okhttpRequest.url}")
                } else {
                    // The error body is read only for the log line. A response without a body logs
                    // the message as null.
                    val message = response.body?.use { body -> body.charStream().use { it.readText() } }
                    Logger.info(
                        "Failed to deliver Enterprise token to ${okhttpRequest.url}. IDE response ${response.code} with message: $message"
                    )
                }
            }
        } catch (throwable: Exception) {
            // As with the token fetch, cancellation is rethrown; any other delivery failure is
            // only logged and never reaches the caller.
            currentCoroutineContext().ensureActive()
            Logger.warn(throwable, "Failed to deliver Enterprise token")
        }
    }

    /**
     * Returns null for Disabled, and whenever a proxy or its address cannot be determined. Manual
     * HTTP and SOCKS settings are returned directly. System and Automatic modes take the proxy
     * that a fresh download session's client would use.
     */
    internal suspend fun proxySettings(): EnterpriseIntelliJAuthResponse.Success.ProxySettings? {
        val settings = settingsManager.settings.value.proxy
        val httpClient = when (settings.type) {
            // no proxy
            ProxyType.Disabled -> return null

            // automatic handling
            ProxyType.System, ProxyType.Automatic -> downloadManager.createSession().httpClient
            // The settings type here is always HTTP or SOCKS, so the mapping yields a value. The
            // elvis return only satisfies the nullable signature.
            ProxyType.HTTP, ProxyType.SOCKS -> return EnterpriseIntelliJAuthResponse.Success.ProxySettings(
                type = toResponseProxyType(settings.type) ?: return null,
                host = settings.host,
                port = settings.port,
                username = settings.auth.username,
                password = settingsManager.proxyPassword
            )
        }

        // proxy set on the client, otherwise the first one its selector picks for the server
        val proxy = httpClient.proxy ?: trySelect(httpClient.proxySelector) ?: return null
        // A DIRECT proxy has no socket address, so it also ends here with null.
        val iaddr = proxy.address() as? InetSocketAddress ?: return null
        // configurationUrl is passed only in Automatic mode. For System mode it stays null even if
        // settings hold a URL.
        return EnterpriseIntelliJAuthResponse.Success.ProxySettings(
            type = proxy.type()?.let { toResponseProxyType(it) } ?: return null,
            configurationUrl = settings.configurationUrl.takeIf { settings.type == ProxyType.Automatic },
            host = iaddr.hostName,
            port = iaddr.port,
            username = settings.auth.username,
            password = settingsManager.proxyPassword
        )
    }

    /**
     * Asks the selector which proxy it would use for the enterprise server URL, falling back to
     * the default host when no machine config exists. Any exception, such as a malformed URL, is
     * logged at debug level and gives null.
     */
    private fun trySelect(proxySelector: ProxySelector): Proxy? {
        return runCatching {
            val machineConfig = enterpriseConfigManager.config.value?.machineConfig
            val tbeServerUrl = machineConfig?.tbeServerUrl ?: "https://jetbrains.com"
            proxySelector.select(URI(tbeServerUrl)).firstOrNull()
        }.onFailure { Logger.debug(it) }.getOrNull()
    }

    /**
     * Only manual HTTP and SOCKS modes map to a response type; Disabled, System and Automatic give
     * null.
     */
    private fun toResponseProxyType(type: ProxyType): EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType? {
        return when (type) {
            ProxyType.HTTP -> EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType.HTTP
            ProxyType.SOCKS -> EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType.SOCKS
            else -> null
        }
    }

    /**
     * Proxy.Type.DIRECT gives null, so proxySettings reports no proxy for it.
     */
    private fun toResponseProxyType(type: Proxy.Type): EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType? {
        return when (type) {
            Proxy.Type.HTTP -> EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType.HTTP
            Proxy.Type.SOCKS -> EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType.SOCKS
            else -> null
        }
    }
}
