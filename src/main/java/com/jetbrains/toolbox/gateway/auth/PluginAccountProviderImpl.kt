/*
 * Adapts a plugin's own account type and login configuration to the shared OAuth account provider,
 * keeping each plugin account inside a PluginAccountWrapper that also carries refresh timestamps.
 * A login turns the plugin's LoginConfiguration into the plugin API's AuthConfiguration through
 * pluginAuthInterface.createAuthConfig, then into the internal AuthConfiguration with this
 * provider's redirectUrl. When the base class obtains a token it calls handle, which asks the
 * plugin to build an account from that token and stores the wrapped account together with the
 * token and config. Calls into plugin code run on Dispatchers.IO.
 */
package com.jetbrains.toolbox.gateway.auth

import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.PluginAccountWrapper
import com.jetbrains.toolbox.accounts.PluginSecureToken
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.PluginAuthInterface
import com.jetbrains.toolbox.network.BasicDownloadManager
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.time.Duration

/**
 * Every instance passes the fixed host "gateway" to the base class, so instances differ here only
 * by id, display name and urlPrefix.
 */
class PluginAccountProviderImpl<A : Account, LoginConfiguration>(
    id: String,
    displayName: String,
    urlPrefix: String,
    downloadManager: BasicDownloadManager,
    clock: Clock,
    clientProvider: ClientProvider,
    coroutineScope: CoroutineScope,
    private val redirectUrl: String,
    authManager: AuthManager<PluginAccountWrapper<A>, in PluginSecureToken>,
    private val pluginAuthInterface: PluginAuthInterface<A, LoginConfiguration>,
) : AccountProviderImpl<PluginAccountWrapper<A>, PluginSecureToken>(
    id = id,
    displayName = displayName,
    urlHost = "gateway",
    urlPrefix = urlPrefix,
    downloadManager = downloadManager,
    clock = clock,
    clientProvider = clientProvider,
    authManager = authManager,
    coroutineScope = coroutineScope,
) {

    /**
     * A null lastRefreshedAt keeps the previous instant, but refreshExpiresIn is always replaced,
     * so a null expiry clears it; for example (null, 30 days) keeps the old instant and sets 30
     * days.
     */
    override fun updateAccountTimestamp(
        account: PluginAccountWrapper<A>,
        lastRefreshedAt: Instant?,
        refreshExpiresIn: Duration?,
    ): PluginAccountWrapper<A> {
        @Suppress("UNCHECKED_CAST")
        return account.copy(lastRefreshedAt = lastRefreshedAt ?: account.lastRefreshedAt, refreshExpiresIn = refreshExpiresIn)
    }

    /**
     * The plugin sees the token only as its authorization header and the config without a redirect
     * URL; the refresh timestamp is taken when the account is added, not when the token was
     * issued.
     */
    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val pluginSecureToken = PluginSecureToken(token)
        val account = withContext(Dispatchers.IO) {
            pluginAuthInterface.createAccount(pluginSecureToken.toExternal(), authConfig.toExternal())
        }
        add(
            account = wrapAccount(account, lastRefreshedAt = clock.now(), refreshExpiresIn = token.refreshExpiresIn),
            token = pluginSecureToken,
            authConfiguration = authConfig,
        )
        cancelLogin()
    }

    /**
     * Always null, so this provider never routes a URI to an existing account.
     */
    override fun getAccountToInterceptUri(uri: URI): PluginAccountWrapper<A>? = null

    /**
     * At runtime as? checks only the PluginAccountWrapper class; the type argument A is erased and
     * not checked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun tryCast(account: com.jetbrains.toolbox.accounts.Account): PluginAccountWrapper<A>? =
        account as? PluginAccountWrapper<A>

    /**
     * The plugin rebuilds its account from the new authorization string on the IO dispatcher; copy
     * keeps the wrapper's timestamps unchanged.
     */
    override suspend fun updateAccountFromAuth(
        account: PluginAccountWrapper<A>,
        auth: String,
    ): PluginAccountWrapper<A> {
        return account.copy(javaPluginAccount = withContext(Dispatchers.IO) {
            pluginAuthInterface.updateAccount(PluginTokenWrapper(auth), account.javaPluginAccount)
        })
    }

    fun initiateLogin(loginConfiguration: LoginConfiguration): String = super.initiateLogin(
        toInternal(pluginAuthInterface.createAuthConfig(loginConfiguration))
    )

    suspend fun login(config: LoginConfiguration, code: String): Boolean = super.login(
        toInternal(pluginAuthInterface.createAuthConfig(config)),
        code
    )

    private fun wrapAccount(account: A, lastRefreshedAt: Instant, refreshExpiresIn: Duration?): PluginAccountWrapper<A> {
        return PluginAccountWrapper(
            javaPluginAccount = account,
            lastRefreshedAt = lastRefreshedAt,
            refreshExpiresIn = refreshExpiresIn,
        )
    }

    /**
     * Copies the API config field by field and renames authorization to authHeader; the redirect
     * always comes from this provider's redirectUrl.
     */
    private fun toInternal(config: com.jetbrains.toolbox.api.core.auth.AuthConfiguration): AuthConfiguration =
        with(config) {
            AuthConfiguration(
                authParams = authParams,
                tokenParams = tokenParams,
                authUrl = authUrl,
                tokenUrl = tokenUrl,
                redirectUrl = this@PluginAccountProviderImpl.redirectUrl,
                baseUrl = baseUrl,
                authHeader = authorization,
                codeChallengeParamName = codeChallengeParamName,
                codeChallengeMethod = codeChallengeMethod,
                verifierParamName = verifierParamName,
            )
        }
}

/**
 * Reverse of toInternal for handing configs to plugin code; redirectUrl is not passed on.
 */
private fun AuthConfiguration.toExternal(): com.jetbrains.toolbox.api.core.auth.AuthConfiguration {
    val config = this
    return com.jetbrains.toolbox.api.core.auth.AuthConfiguration(
        authParams = config.authParams,
        tokenParams = config.tokenParams,
        baseUrl = config.baseUrl,
        authUrl = config.authUrl,
        tokenUrl = config.tokenUrl,
        authorization = config.authHeader,
        codeChallengeParamName = config.codeChallengeParamName,
        codeChallengeMethod = config.codeChallengeMethod,
        verifierParamName = config.verifierParamName,
    )
}
