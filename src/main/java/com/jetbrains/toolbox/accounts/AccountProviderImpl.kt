/*
 * Keeps the accounts of one account space in a StateFlow list, stores their tokens through
 * authManager, runs an OAuth login and attaches Authorization headers to outgoing HTTP requests. A
 * login starts in initiateLogin, which keeps a pending OAuth2Client in _authClient and returns its
 * authorization URL. The callback URI then goes through canHandle, handle(uri) and
 * handle(response), which exchanges the code and passes the token to the subclass's handle(token,
 * configuration). Subclasses decide which Account values belong here, which account authorizes a
 * request URI, and how an expiry timestamp is written. Login and logout are announced on
 * authEvent, and refresh requests from authManager are collected in init.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.toOAuthResponse
import com.jetbrains.toolbox.common.coroutines.flow.getAndUpdateInPlace
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.network.AuthInterceptor
import com.jetbrains.toolbox.network.BasicDownloadManager

import java.io.IOException
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import java.net.URI

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

import org.tinylog.kotlin.Logger

private typealias AccountSpaceId = String

abstract class AccountProviderImpl<A : Account, SAT : SecureAccountToken>(
    val id: AccountSpaceId,
    override val displayName: String,
    private val urlHost: String,
    private val urlPrefix: String,
    protected val downloadManager: BasicDownloadManager,
    val clock: Clock,
    private val clientProvider: ClientProvider,
    authManager: AuthManager<A, in SAT>,
    protected val coroutineScope: CoroutineScope,
) : AccountProvider<A> {

    override fun getAccount(id: String): A? = super.getAccount(id)

    /**
     * A pending login client is dropped this long after initiateLogin, unless another login has
     * replaced it by then.
     */
    private val LOGIN_ATTEMPT_TTL: Duration = 15.minutes

    /**
     * The constructor takes the manager with an in-projected SAT, and this unchecked cast removes
     * the projection so the class can use it with plain SAT.
     */
    @Suppress("UNCHECKED_CAST")
    val authManager: AuthManager<A, SAT> = authManager as AuthManager<A, SAT>

    /**
     * Holds the client of the login in progress, or null when none is pending; authState exposes
     * only its baseUrl.
     */
    private val _authClient = MutableStateFlow<OAuth2Client?>(null)
    override val authState: StateFlow<String?> = _authClient.mapState { it?.baseUrl }

    private val _accounts: MutableStateFlow<List<A>> = MutableStateFlow(emptyList())
    override val accounts: StateFlow<List<A>> = _accounts.asStateFlow()

    protected open suspend fun updateAccountFromAuth(account: A, auth: String): A {
        return account
    }

    protected abstract fun updateAccountTimestamp(account: A, timestamp: Instant?, ttl: Duration?): A

    protected abstract fun tryCast(account: Account): A?

    protected abstract fun getAccountToInterceptUri(uri: URI): A?
    protected abstract suspend fun handle(token: OAuth2Token, authConfiguration: AuthConfiguration)

    /**
     * The update lambda gets the account with this id, or null if there is none; add passes the
     * new account, logout returns null, and logout uses the returned value as the account that was
     * removed.
     */
    fun updateAccount(
        id: String,
        update: (A?) -> A?,
    ): A? = _accounts.getAndUpdateInPlace(update) { it.id == id }

    suspend fun add(account: A, token: SAT, authConfiguration: AuthConfiguration) {
        // The token is stored before the account is listed, so anything that reacts to the new
        // account can already read its token through authManager.
        authManager.store(account.id, token)
        updateAccount(account.id) { account }
        // The emit runs in its own coroutine because a shared flow with no buffer suspends until
        // every subscriber has received the event; if there are no subscribers, the event is lost.
        coroutineScope.launch { _authEvent.emit(AuthEvent.LoggedIn(this@AccountProviderImpl, account, authConfiguration)) }
    }

    override fun tryLoadAccounts(accounts: List<Account>) {
        // Accounts that tryCast rejects, meaning those of other providers, are skipped; an account
        // with a known id replaces the listed one.
        accounts
            .mapNotNull(::tryCast)
            .forEach { account -> updateAccount(account.id) { account } }
    }

    /**
     * Returns false when no login is pending, for example after cancelLogin or the TTL. Otherwise
     * it exchanges the code inside a download session and returns true; exceptions from the
     * exchange or from the subclass propagate.
     */
    protected suspend fun handle(response: OAuth2Response): Boolean {
        val client = _authClient.value
        if (client == null) {
            Logger.warn("Client doesn't exist, but got response, for provider $displayName")
            return false
        }
        return withContext(downloadManager.createSession()) {
            handle(client.fetchFromCode(response), client.authConfiguration)
            true
        }
    }

    override suspend fun getAuth(id: String, forceRefresh: Boolean): AuthToken {
        val account = getAccount(id) ?: throw LoginRequiredException("No such account: $id")
        if (account.expired) {
            throw LoginRequiredException("Session has expired for account: $id")
        }

        // forceRefresh always refreshes. Otherwise a cached token is refreshed only when its
        // expiresAt is in the past, and a token without expiresAt is used as it is.
        return if (forceRefresh) {
            authManager.refreshAndGet(account)
        } else {
            when (val header = authManager.get(account)) {
                is LookupResult.Found -> {
                    // Example: a token with expiresAt 10:00 checked at 10:05 is refreshed, while
                    // one checked at 09:59 is returned unchanged.
                    if (header.value.expiresAt?.let { it < clock.now() } == true) {
                        authManager.refreshAndGet(account)
                    } else {
                        header
                    }
                }

                else -> header
            }
        }.let {
            when (it) {
                is LookupResult.Found -> it.value
                is LookupResult.NotFound -> {
                    // When no token can be found, the account is marked expired (timestamp now,
                    // TTL zero), so later calls fail at the expired check without asking
                    // authManager again.
                    updateAccount(id) { account ->
                        account?.let { current -> updateAccountTimestamp(current, clock.now(), Duration.ZERO) }
                    }
                    throw LoginRequiredException(it.message)
                }

                is LookupResult.Unavailable -> throw NetworkConnectivityException(it.message)
            }
        }
    }

    /**
     * Replaces any client still pending from an earlier login, so only the newest login can be
     * completed.
     */
    protected fun initiateLogin(authConfiguration: AuthConfiguration): String {
        val client = clientProvider.createClient(authConfiguration)
        _authClient.value = client
        val authUrl = client.authUrl
        // Forget the pending client if the login isn't completed in time
        coroutineScope.launch {
            delay(LOGIN_ATTEMPT_TTL)
            // compareAndSet clears only this client. Example: login A starts at 0 min and login B
            // at 10 min; at 15 min A's timer sees B and leaves it in place.
            _authClient.compareAndSet(client, null)
        }
        return authUrl
    }

    override fun cancelLogin() {
        _authClient.value = null
    }

    override suspend fun logout(id: String) {
        // The account is removed from the list before its token is deleted, and the removed
        // account is passed on for the LoggedOut event.
        val account = updateAccount(id) { null }
        authManager.remove(id)
        coroutineScope.launch { logoutNotification(account, this@AccountProviderImpl) }
    }

    override fun canHandle(uri: URI): Boolean {
        // The prefix test is a plain string match: with prefix "auth", the paths "/auth/callback"
        // and "/authorize" both pass.
        return uri.host == this.urlHost && uri.path.startsWith("/$urlPrefix")
    }

    override suspend fun handle(uri: URI) {
        handle(uri.toOAuthResponse())
    }

    /**
     * Starts a login and at once completes it with a code the caller already has, taking the state
     * parameter from the new authorization URL so it matches the pending client; the state is null
     * if that URL cannot be parsed.
     */
    suspend fun login(authConfiguration: AuthConfiguration, code: String): Boolean =
        handle(
            OAuth2Response(
                initiateLogin(authConfiguration).toUriOrNull()
                    ?.parseQuery()?.get("state"),
                code,
                redirectUri = authConfiguration.redirectUrl
            )
        )

    private fun expire(account: A) {
        updateAccount(account.id) {
            // Accounts that are already expired are left alone, so repeated 401 responses do not
            // move their expiry timestamp.
            if (it != null && !it.expired) {
                updateAccountTimestamp(it, clock.now(), Duration.ZERO)
            } else it
        }
    }

    override val interceptor = AuthInterceptor { chain ->
        val unauthenticated = chain.request()
        // A request that already carries an Authorization header is sent unchanged, so a header
        // set by the caller takes precedence.
        val hadAuthenticationHeader = unauthenticated.header("Authorization") != null
        if (hadAuthenticationHeader)
            return@AuthInterceptor chain.proceed(unauthenticated)

        val uri = unauthenticated.url.toUri()
        val account = getAccountToInterceptUri(uri)
            ?: return@AuthInterceptor chain.proceed(unauthenticated)

        Logger.trace { "Intercepting request to '$uri' using account ${account.id}" }
        // OkHttp interceptors are synchronous, so the suspending lookup blocks the calling thread
        // here.
        when (val lookup = runBlocking { this@AccountProviderImpl.authManager.get(account) }) {
            is LookupResult.Found -> {
                val authenticated = unauthenticated
                    .newBuilder()
                    .header("Authorization", lookup.value.header)
                    .build()
                val response = chain.proceed(authenticated)
                if (response.code != HTTP_UNAUTHORIZED) return@AuthInterceptor response

                // The rejected response is closed before the retry so that its connection is
                // released.
                response.close()
                when (val refreshLookup = runBlocking {
                    // The rejected token is passed along, so the manager knows which token failed.
                    this@AccountProviderImpl.authManager.refreshAndGet(
                        account,
                        lookup.value
                    )
                }) {
                    is LookupResult.Found -> {
                        val response = chain.proceed(
                            unauthenticated
                                .newBuilder()
                                .addHeader("Authorization", refreshLookup.value.header)
                                .build()
                        )
                        // A second 401, even after a successful refresh, means the session itself
                        // is invalid, so the account is expired and the 401 is returned to the
                        // caller.
                        if (response.code == HTTP_UNAUTHORIZED) {
                            Logger.error("Request to '$uri' failed with $HTTP_UNAUTHORIZED after refreshing the authorization header; expiring the session")
                            expire(account)
                        }
                        return@AuthInterceptor response
                    }

                    is LookupResult.NotFound -> {
                        val message = "Couldn't refresh authorization header: ${refreshLookup.message}"
                        Logger.error(message)
                        expire(account)
                        // The caller gets a synthetic 401 with an empty body instead of an
                        // exception, so it sees an ordinary unauthorized response while the
                        // account is marked expired.
                        return@AuthInterceptor Response.Builder()
                            .code(HTTP_UNAUTHORIZED)
                            .message(message)
                            .protocol(Protocol.HTTP_1_1)
                            .header("Content-Length", "0")
                            .header("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate")
                            .request(authenticated)
                            .body(byteArrayOf().toResponseBody())
                            .build()
                    }

                    is LookupResult.Unavailable -> throw IOException("couldn't get authorization header due to network issues: ${refreshLookup.message}")
                }
            }

            is LookupResult.NotFound -> {
                val message = "Couldn't get authorization header: ${lookup.message}"
                Logger.error(message)
                expire(account)
                return@AuthInterceptor Response.Builder()
                    .code(HTTP_UNAUTHORIZED)
                    .message(message)
                    .protocol(Protocol.HTTP_1_1)
                    .header("Content-Length", "0")
                    .header("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate")
                    .request(unauthenticated)
                    .body(byteArrayOf().toResponseBody())
                    .build()
            }

            is LookupResult.Unavailable -> throw IOException("couldn't get authorization header due to network issues: ${lookup.message}")
        }
    }

    init {
        coroutineScope.launch {
            // Refresh events for ids that are not in the current account list are logged and
            // ignored.
            this@AccountProviderImpl.authManager.refreshFlow.collect { event ->
                val account = accounts.value.find { it.id == event.accountId } ?: run {
                    Logger.warn { "No such account: ${event.accountId}" }
                    return@collect
                }

                authManager.attemptRefreshIfNecessary(account)
            }
        }
    }

    /**
     * There is no replay, so LoggedIn and LoggedOut reach only the collectors that are active when
     * the event is emitted.
     */
    val _authEvent = MutableSharedFlow<AuthEvent>()

    private suspend fun logoutNotification(account: A?, provider: AccountProvider<A>) {
        // If logout was called for an id with no listed account, no event is emitted.
        if (account != null) _authEvent.emit(AuthEvent.LoggedOut(provider, account))
    }
    override val authEvent: SharedFlow<AuthEvent> = _authEvent.asSharedFlow()
}
