/*
 * Provides JetBrains Account sign-in on the shared account provider base. It builds OAuth requests
 * from JetBrainsAccountConfig and turns returned tokens into JetBrainsAccount records by decoding
 * the ID token payload. It keeps one active account, the first in the inherited list, which is why
 * sign-in, credential import and startup loading all remove other accounts. Each change of active
 * account is written to the jba settings and the IntelliJ preference store, and logging out the
 * active account clears both.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountOIDCToken
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.belongsToDomain
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.settings.JetBrainsAccountSettings
import com.jetbrains.toolbox.settings.SettingsManager
import java.net.URI
import java.util.Base64
import java.util.UUID
import kotlin.text.Charsets
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

class JetBrainsAccountProviderImpl(
    private val intellijPreferenceManager: IntellijPreferenceManager,
    private val jbaConfig: JetBrainsAccountConfig,
    private val settingsManager: SettingsManager,
    downloadManager: BasicDownloadManager,
    clock: Clock,
    clientProvider: ClientProvider,
    authManager: AuthManager<JetBrainsAccount, in JetBrainsAccountSecureToken>,
    coroutineScope: CoroutineScope,
) : AccountProviderImpl<JetBrainsAccount, JetBrainsAccountSecureToken>(
    id = "JetBrains Account",
    displayName = "JetBrains Account",
    urlHost = "toolbox",
    urlPrefix = "jba",
    downloadManager = downloadManager,
    clock = clock,
    clientProvider = clientProvider,
    authManager = authManager,
    coroutineScope = coroutineScope,
), JetBrainsAccountProvider {

    /**
     * This is null when no accounts are held.
     */
    override val activeAccount: StateFlow<JetBrainsAccount?> = accounts.mapState { it.firstOrNull() }

    /**
     * A null lastRefreshedAt keeps the stored value, but refreshExpiresIn is always replaced, so a
     * null clears it.
     */
    override fun updateAccountTimestamp(account: JetBrainsAccount, lastRefreshedAt: Instant?, refreshExpiresIn: Duration?) = account.copy(
        lastRefreshedAt = lastRefreshedAt ?: account.lastRefreshedAt,
        refreshExpiresIn = refreshExpiresIn
    )

    /**
     * A "Bearer " prefix is stripped first. Claims absent from the token keep the account's
     * existing values.
     */
    override suspend fun updateAccountFromAuth(account: JetBrainsAccount, auth: String) = parseOIDCToken(auth.removePrefix("Bearer ")).let { token ->
        account.copy(
            fullName = token.fullName ?: account.fullName,
            email = token.email ?: account.email,
            linkedEmails = token.linkedEmails ?: account.linkedEmails,
        )
    }

    /**
     * The active account, which may be null, is returned for hosts under jetbrains.com or
     * toolbox.app, or for the current jbaBaseUrl host; every other host gets null.
     */
    override fun getAccountToInterceptUri(uri: URI) = when {
        uri.belongsToDomain("jetbrains.com") || uri.belongsToDomain("toolbox.app") || uri.host == URI.create(jbaConfig.jbaBaseUrl).host -> activeAccount.value
        else -> null
    }

    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val jba = JetBrainsAccountSecureToken(token, authConfig.requestId)

        // The id falls back to sub and so does the email. For example, a token holding only sub
        // gives an account whose id and email both equal sub, with an empty name.
        parseOIDCToken(jba.idToken).let { id ->
            val account = JetBrainsAccount(
                id = id.accountId ?: id.sub,
                fullName = id.fullName ?: "",
                jbaLogin = id.jbaLogin,
                email = id.email ?: id.sub,
                linkedEmails = id.linkedEmails ?: emptyList(),
                lastRefreshedAt = clock.now(),
                refreshExpiresIn = token.refreshExpiresIn
            )

            // The previous account is logged out first, so the new one is the only account and
            // therefore the active one.
            activeAccount.value?.let { logout(it.id) }
            add(account, jba, authConfig)
            settingsManager.updateSettings { it.copy(jba = JetBrainsAccountSettings(account.id)) }
            intellijPreferenceManager.setIntelliJUserId(id.accountUid, jba.idToken)
        }

        cancelLogin()
    }

    /**
     * The token is standard Base64 of an OAuth2Response JSON. A decode failure emits
     * MalformedToken, cancels the login and returns false. A failure while handling the response
     * also gives false, through runCatching.
     */
    override suspend fun tryHandleIDEToken(ideToken: String): Boolean {
        val response = try {
            val token = Base64.getDecoder().decode(ideToken).decodeToString()
            jsonx.decodeFromString(OAuth2Response.serializer(), token)
        } catch (e: Exception) {
            Logger.error(e, "Malformed IDE authorization token")
            _authEvent.emit(AuthEvent.MalformedToken(this@JetBrainsAccountProviderImpl))
            cancelLogin()
            return false
        }
        return runCatching {
            handle(response)
        }.getOrDefault(false)
    }

    override fun initiateLogin(manual: Boolean): String {
        val redirectUri = if (manual) {
            jbaConfig.urls.value.manualRedirectUri
        } else {
            sequenceOf("jetbrains://", "toolbox", "/jba", "/auth").joinToString(separator = "")
        }

        val authParamsMap = mapOf(
            "client_id" to jbaConfig.oAuthClientId,
            "response_type" to "code",
            "scope" to sequenceOf("offline_access", "openid", "r_assets", "r_ide_auth").joinToString(separator = " ")
        )

        val tokenParamsMap = mapOf(
            "grant_type" to "authorization_code",
            "client_id" to jbaConfig.oAuthClientId
        )

        // This becomes requestId, which handle stores in the JetBrainsAccountSecureToken.
        val sessionId = UUID.randomUUID().toString().also {
            Logger.info("Creating session ID '$it'")
        }

        val authConfig = jbaConfig.urls.value.run {
            AuthConfiguration(
                authParams = authParamsMap,
                tokenParams = tokenParamsMap,
                baseUrl = authUrl,
                redirectUrl = redirectUri,
                manual = manual,
                authUrl = authUrl,
                tokenUrl = tokenUrl,
                requestId = sessionId,
            )
        }
        return initiateLogin(authConfig)
    }

    override suspend fun handleCredentials(account: JetBrainsAccount, authorization: AuthToken) {
        // Only an active account with a different id is logged out.
        activeAccount.value?.let { if (it.id != account.id) logout(it.id) }
        updateAccount(account.id) { account }

        authManager.cache(account.id, authorization)
    }

    override suspend fun logout(id: String) {
        // The active account is captured before super.logout so the check compares the account
        // that was active when the call started.
        val accountToLogout = activeAccount.value
        super.logout(id)
        if (accountToLogout?.id == id) {
            settingsManager.updateSettings { it.copy(jba = JetBrainsAccountSettings()) }
            intellijPreferenceManager.removeIntelliJUserId()
        }
    }

    override fun tryCast(account: Account): JetBrainsAccount? = account as? JetBrainsAccount

    /**
     * Loads the account whose id matches settings.jba.active, or else the first JetBrains account.
     * For example, [A, B] with B active loads B and schedules A for removal. When there are no
     * JetBrains accounts, the setting is reset.
     */
    override fun tryLoadAccounts(accounts: List<Account>) {
        val jbaAccounts = accounts.mapNotNull { tryCast(it) }

        if (jbaAccounts.isEmpty()) {
            settingsManager.updateSettings { it.copy(jba = JetBrainsAccountSettings()) }
            return
        }

        val accountToLoad = jbaAccounts.find { it.id == settingsManager.settings.value.jba.active } ?: jbaAccounts.first()
        settingsManager.updateSettings { it.copy(jba = JetBrainsAccountSettings(accountToLoad.id)) }
        updateAccount(accountToLoad.id) { accountToLoad }

        val accountsToForget = jbaAccounts.filter { it != accountToLoad }
        if (accountsToForget.isNotEmpty()) {
            // After 10 seconds, ExtraAccountsRemoved is emitted and then the extra accounts are
            // removed through authManager.
            coroutineScope.launch {
                // wait before announcing and removing the extra accounts
                delay(10_000L)

                _authEvent.emit(
                    AuthEvent.ExtraAccountsRemoved(
                        this@JetBrainsAccountProviderImpl,
                        accountToLoad,
                    )
                )

                accountsToForget.forEach {
                    authManager.remove(it.id)
                }
            }
        }
    }
}

/**
 * Only the payload segment is decoded, using the URL-safe decoder. A token without exactly three
 * dot-separated segments throws AuthorizationRejectionException.
 */
fun parseOIDCToken(idToken: String): JetBrainsAccountOIDCToken {
  val idTokenParts = idToken.split('.')
  if (idTokenParts.size != 3) {
    throw AuthorizationRejectionException("Incorrect id_token format")
  }
  val idTokenBody = Base64.getUrlDecoder().decode(idTokenParts[1]).toString(Charsets.UTF_8)
  return jsonx.decodeFromString(JetBrainsAccountOIDCToken.serializer(), idTokenBody)
}
