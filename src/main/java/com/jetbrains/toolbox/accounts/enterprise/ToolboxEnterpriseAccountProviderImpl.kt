/*
 * Provides the enterprise-server account on top of AccountProviderImpl and ties login state to the
 * current enterprise machine config. The active account is the stored account whose server URL
 * matches the config. At startup, tryLoadAccounts completes accountLoaded, and only then does the
 * coroutine that applies a config-supplied overridden token begin. Logins either go through the
 * OAuth flow started by initiateLogin and finished in handle, or skip it through
 * createOrUpdateAccount when a token is given directly. Only one account is kept: each new login
 * logs out the others, and a later change of the config to null logs out all of them.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.AuthLandingAction
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.common.asString
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.jsonObject
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URI
import org.tinylog.kotlin.Logger

class ToolboxEnterpriseAccountProviderImpl(
    downloadManager: BasicDownloadManager,
    clock: Clock,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    clientProvider: ClientProvider,
    authManager: AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>,
    coroutineScope: CoroutineScope
) : AccountProviderImpl<ToolboxEnterpriseAccount, OAuthSecureToken>(
    id = "Enterprise",
    displayName = "JetBrains IDE Services",
    urlHost = "toolbox",
    urlPrefix = "enterprise/auth",
    downloadManager = downloadManager,
    clock = clock,
    clientProvider = clientProvider,
    authManager = authManager,
    coroutineScope = coroutineScope
), ToolboxEnterpriseAccountProvider {

    /**
     * Emits the first stored account whose tbeServerUrl equals the config's, or null when there is
     * no config or no match. It is started eagerly so that .value is current when
     * getAccountToInterceptUri and tryLoadAccounts read it.
     */
    override val activeAccount: StateFlow<ToolboxEnterpriseAccount?> = combine(
        enterpriseConfigManager.config, accounts,
    ) { config, accounts ->
        config?.let { currentConfig -> accounts.find { it.tbeServerUrl == currentConfig.machineConfig.tbeServerUrl } }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, null)

    /**
     * Completed by tryLoadAccounts on each of its return paths. The overridden-token collector
     * waits on it, so stored accounts are sorted out before a token login replaces them.
     */
    override val accountLoaded: CompletableDeferred<Unit> = CompletableDeferred()

    init {
        // Runs only in snapshot builds with TBE_DEBUG_AUTH set. It fetches a password-grant token
        // during construction and stores an account for it.
        if (Build.isSNAPSHOT) {
            val tbeDebugAuth = System.getenv("TBE_DEBUG_AUTH")
            if (tbeDebugAuth != null) {
                // snapshot builds can log in against a debug server given by TBE_DEBUG_AUTH
                Logger.error("Querying TBE access token via $tbeDebugAuth/auth/realms/toolbox/protocol/openid-connect/token...")
                // execute() is synchronous, so construction blocks until the debug server answers.
                val client = OkHttpClient.Builder().build()
                val httpResponse = client.newCall(
                    Request.Builder().url(
                        tbeDebugAuth.toHttpUrl().newBuilder("/auth/realms/toolbox/protocol/openid-connect/token")!!
                            .build()
                    ).post(
                        FormBody.Builder().add("client_id", "tbe-server")
                            .add("username", "toolbox.admin").add("password", "<debug-password>")
                            .add("grant_type", "password").build()
                    ).build()
                ).execute()
                // A non-success status throws IllegalArgumentException out of the constructor.
                require(httpResponse.isSuccessful) { "Request to $tbeDebugAuth must be successful with TBE_DEBUG_AUTH, but was: $httpResponse" }
                val responseString = httpResponse.body?.string() ?: ""

                Logger.debug("Got debug tokens for TBE")
                val token = jsonx.parseToJsonElement(responseString).jsonObject

                // runBlocking bridges to the suspending createOrUpdateAccount, which also blocks
                // construction for the user-details request.
                runBlocking {
                    createOrUpdateAccount(
                        clock,
                        "Bearer ${token["access_token"].asString()}",
                        enterpriseConfigManager.config.value!!.machineConfig
                    )
                }
            }
        }

        // collectLatest cancels an in-flight token login when a newer config arrives. Configs
        // without overriddenAuthorization leave existing accounts untouched.
        coroutineScope.launch {
            accountLoaded.await()

            enterpriseConfigManager.config.collectLatest { config ->
                val machineConfig = config?.machineConfig
                if (machineConfig != null) {
                    val overriddenToken = machineConfig.overriddenAuthorization
                    if (overriddenToken != null) {
                        Logger.info("Logging in to JetBrains IDE Services via overridden token...")
                        createOrUpdateAccount(clock, overriddenToken, machineConfig)
                    }
                }
            }
        }

        // drop(1) skips the value current at subscription time. As a result, only a later change
        // to null triggers logouts, not a config that was already null at startup.
        coroutineScope.launch {
            enterpriseConfigManager.config.drop(1).filter { it == null }.collect {
                // close all accounts when enterprise config is removed
                accounts.value.forEach { logout(it.id) }
            }
        }
    }

    /**
     * Keeps the previous lastRefreshedAt when null is passed, while refreshExpiresIn is always
     * overwritten, even with null.
     */
    override fun updateAccountTimestamp(
        account: ToolboxEnterpriseAccount,
        lastRefreshedAt: Instant?,
        refreshExpiresIn: Duration?
    ): ToolboxEnterpriseAccount {
        return account.copy(
            lastRefreshedAt = lastRefreshedAt ?: account.lastRefreshedAt,
            refreshExpiresIn = refreshExpiresIn
        )
    }

    /**
     * Finishes an OAuth login. It fetches user details with the new token's header, then replaces
     * any existing account with the result.
     */
    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val machineConfig = enterpriseConfigManager.config.value?.machineConfig
        // When the config supplies an overridden token, that token drives login through
        // createOrUpdateAccount, so OAuth results are ignored.
        if (machineConfig?.overriddenAuthorization != null) { // login is replaced
            return
        }

        val secureToken = OAuthSecureToken(token)

        // The value of authState serves as the server URL for the details request; when it is
        // null, the token is dropped without storing anything.
        val tbeUrl = authState.value ?: return
        val authHeader = secureToken.authorizationHeader
        val account = requestUserDetails(tbeUrl, authConfig.manual, authHeader)
            .copy(lastRefreshedAt = clock.now(), refreshExpiresIn = null)

        // we support single account only - remove all existing before adding new one
        accounts.value.forEach { logout(it.id) }
        add(account, secureToken, authConfig)
        // Clears the pending login only after the new account and token have been added.
        cancelLogin()
        Logger.info("Successfully logged in to JetBrains IDE Services as ${account.fullName} (${account.email}/${account.id})")
    }

    /**
     * Compares hosts only, so any URI on the configured server's host gets the active account,
     * whatever its scheme, port or path.
     */
    override fun getAccountToInterceptUri(uri: URI): ToolboxEnterpriseAccount? {
        val interceptUri = uri.host
        return if (interceptUri == enterpriseConfigManager.config.value?.machineConfig?.tbeServerUrl?.toUriOrNull()?.host) {
            activeAccount.value
        } else {
            null
        }
    }

    /**
     * Requests user details from the server. On failure a manual login gets a placeholder
     * [ToolboxEnterpriseAccount], any other login fails.
     */
    private suspend fun requestUserDetails(
        tbeServerUrl: String,
        manual: Boolean,
        token: String
    ): ToolboxEnterpriseAccount {
        val userDetailsUrl = "$tbeServerUrl/api/users/me"
        // The token is sent as the full header value, for example the "Bearer …" string built on
        // the debug path.
        val (result, responseBytes) = downloadManager.createSession()
            .getAsync(userDetailsUrl, 0L, null, token)

        val message = when (result) {
            DownloadResult.Cancelled -> "User details downloading is cancelled"
            is DownloadResult.Downloaded -> "User details are downloaded"
            is DownloadResult.Failed -> "User details downloading failed: ${result.error}"
            is DownloadResult.NotConnected -> "User details downloading failed because not connected: ${result.error}"
            DownloadResult.NotModified -> "User details are downloaded and not modified"
        }

        Logger.info(message)

        // For a manual login with server URL U, the placeholder id is NoLoginId-U, so repeated
        // failed manual logins to one server yield the same id. For a non-manual login, check
        // throws IllegalStateException carrying the logged message.
        if (!result.isSuccessful) {
            check(manual) { message }

            return ToolboxEnterpriseAccount(
                id = "NoLoginId-$tbeServerUrl",
                fullName = "Unknown User",
                tbeServerUrl = tbeServerUrl
            )
        }

        return ToolboxEnterpriseAccount.fromUserDetails(String(responseBytes, Charsets.UTF_8), tbeServerUrl)
    }

    /**
     * Token requests always go to the server URL, while the browser login page uses browserUrl
     * when set. For example, with server S and browserUrl B, authUrl becomes B/api/login and
     * tokenUrl becomes S/api/login/token. An overridden token marks the configuration manual and
     * sets its landing action to NONE.
     */
    private fun createAuthConfiguration(enterpriseConfig: TbeMachineConfig): AuthConfiguration {
        val loginBaseUrl: String = enterpriseConfig.tbeServerUrl
        val extraLoginQueryParams: Map<String, String> = mapOf("source" to "toolbox")
        val tokenExtraQueryParams: Map<String, String> = emptyMap()
        val authUrl: String = loginBaseUrl + "/api/login"
        val urlForBrowsers: String = enterpriseConfig.browserUrl ?: loginBaseUrl
        val returnLoginUrl: String = urlForBrowsers + "/api/login"
        Logger.debug("Using login URL: $returnLoginUrl")

        return AuthConfiguration(
            authParams = extraLoginQueryParams,
            tokenParams = tokenExtraQueryParams,
            authUrl = returnLoginUrl,
            tokenUrl = "$authUrl/token",
            manual = enterpriseConfig.overriddenAuthorization != null,
            landingAction = if (enterpriseConfig.overriddenAuthorization != null) AuthLandingAction.NONE else AuthLandingAction.SHOW_SNACKBAR,
            baseUrl = loginBaseUrl,
            codeChallengeParamName = "challenge",
            verifierParamName = "verifier",
            contentType = ContentType.JSON
        )
    }

    /**
     * A non-null landingAction replaces the one derived from the config; null keeps the derived
     * one.
     */
    override fun initiateLogin(config: TbeMachineConfig, landingAction: AuthLandingAction?): String {
        return initiateLogin(createAuthConfiguration(config).let {
            if (landingAction != null) {
                it.copy(landingAction = landingAction)
            } else {
                it
            }
        })
    }

    override fun tryCast(account: Account): ToolboxEnterpriseAccount? {
        return account as? ToolboxEnterpriseAccount
    }

    /**
     * Receives all stored accounts and considers only those of this type. Every path completes
     * accountLoaded.
     */
    override fun tryLoadAccounts(accounts: List<Account>) {
        val enterpriseAccounts = accounts.mapNotNull { tryCast(it) }
        if (enterpriseAccounts.isEmpty()) {
            accountLoaded.complete(Unit)
            return
        }

        val config = enterpriseConfigManager.config.value
        // without an enterprise config the stored enterprise tokens are removed after a delay
        if (config == null) {
            // Removals run one after another with 10 seconds before each, so n accounts take about
            // n×10 seconds. A LoggedOut event is emitted for each account as its token is removed.
            coroutineScope.launch {
                enterpriseAccounts.forEach { enterpriseAccount ->
                    delay(10_000L)
                    authManager.remove(enterpriseAccount.id)
                    _authEvent.emit(AuthEvent.LoggedOut(this@ToolboxEnterpriseAccountProviderImpl, enterpriseAccount))
                }
            }
            accountLoaded.complete(Unit)
            return
        }

        // Only accounts on the configured server can stay. If none is active yet, the first such
        // account is passed unchanged to updateAccount.
        val validAccounts = enterpriseAccounts.filter { it.tbeServerUrl == config.machineConfig.tbeServerUrl }
        val accountToKeepLoggedIn = activeAccount.value
        if (accountToKeepLoggedIn == null) {
            validAccounts.firstOrNull()?.let { acc ->
                updateAccount(acc.id) { acc }
            }
        }

        // Everything except the kept account is removed. For example, valid accounts [A, B, C]
        // with B active leave [A, C] to remove; with no active account, the list is [B, C].
        // Accounts on other servers are always added to the removal list.
        val validAccountsToRemoveInvalidTokens =
            accountToKeepLoggedIn?.let { acc -> validAccounts.filter { it.id != acc.id } }
                ?: validAccounts.drop(1)
        val invalidAccounts = enterpriseAccounts.filter { it.tbeServerUrl != config.machineConfig.tbeServerUrl } +
                validAccountsToRemoveInvalidTokens

        // Token removal is launched without waiting, so accountLoaded can complete before the
        // tokens are gone.
        if (invalidAccounts.isNotEmpty()) {
            coroutineScope.launch {
                invalidAccounts.forEach { authManager.remove(it.id) }
            }
        }
        accountLoaded.complete(Unit)
    }

    /**
     * Used by the debug and overridden-token paths. It always passes manual = true, so a failed
     * user-details request yields a placeholder account instead of an exception.
     */
    private suspend fun createOrUpdateAccount(clock: Clock, token: String, tbeMachineConfig: TbeMachineConfig) {
        val tbeServerUrl = tbeMachineConfig.tbeServerUrl
        val account = requestUserDetails(tbeServerUrl, true, token)
            .copy(lastRefreshedAt = clock.now(), refreshExpiresIn = null)

        // we support single account only - remove all existing before adding new one
        accounts.value.filter { it.id != account.id || it.tbeServerUrl != account.tbeServerUrl }
            .forEach { logout(it.id) }
        // Unlike handle, an account with the same id and server is not logged out first. It is
        // updated in place, so re-applying the same token keeps the account.
        updateAccount(account.id) { account }
    }
}
