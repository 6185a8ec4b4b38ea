/*
 * Keeps one serialized token per account in a keychain entry and hands it out as an AuthToken,
 * refreshing it through the TokenRefresher when a caller reports it invalid. Reads decode the
 * stored JSON directly. Refreshes run one at a time under a mutex, are spaced by a cooldown, and
 * rewrite the entry through the keychain's update callback. A Found result from refreshAndGet, and
 * every store, is announced on refreshFlow.
 */
package com.jetbrains.toolbox.accounts.keychain

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.LookupResult
import com.jetbrains.toolbox.accounts.LookupResult.Found
import com.jetbrains.toolbox.accounts.LookupResult.NotFound
import com.jetbrains.toolbox.accounts.LookupResult.Unavailable
import com.jetbrains.toolbox.accounts.RefreshEvent
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.oauth.TokenRefresher
import com.jetbrains.toolbox.common.jsonx
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

class KeychainAuthManager<A : Account, SAT : SecureAccountToken>(
    serviceId: String,
    private val keychain: Keychain,
    private val tokenRefresher: TokenRefresher<in A, SAT>,
    private val tokenSerializer: KSerializer<SAT>,
    private val clock: Clock,
    private val cooldown: Duration = 500.milliseconds,
) : AuthManager<A, SAT> {

    /**
     * Entries are keyed by account id as user name plus this prefixed name, so managers built with
     * different serviceIds read and write separate entries.
     */
    private val serviceIdForKeychain = "Toolbox: $serviceId"
    /**
     * Earliest instant the next refresh may start; it starts in the distant past so the first
     * refresh does not wait.
     */
    private var backOffUntil = Instant.DISTANT_PAST
    private val refreshLock = Mutex()

    private val tokenJson = Json(jsonx) { prettyPrint = false }

    /**
     * Built with no replay or buffer, so emit suspends until current subscribers take the event,
     * and events sent with no subscribers are lost.
     */
    private val _refreshFlow = MutableSharedFlow<RefreshEvent>()

    override val refreshFlow: SharedFlow<RefreshEvent> = _refreshFlow.asSharedFlow()

    override suspend fun get(account: A): LookupResult<AuthToken> = parseToken(
        keychain.fetchFromKeychain(
            userName = account.id,
            serviceId = serviceIdForKeychain
        )
    ).map(::AuthToken)

    override suspend fun cache(accountId: String, auth: AuthToken) {
    }

    override suspend fun refreshAndGet(account: A, invalidAuth: AuthToken?): LookupResult<AuthToken> {
        // The lock serialises refreshes. A backOffUntil already passed gives a negative delay,
        // which returns at once. The cooldown is restamped after every attempt, whatever its
        // result.
        return refreshLock.withLock {
            // Wait out whatever is left of the cooldown from the previous refresh
            delay(backOffUntil - clock.now())
            // A stored token whose header differs from invalidAuth's means another caller already
            // refreshed it. The refresher is then skipped and the stored token is returned. Only the header
            // is compared: the stored expiry keeps whole seconds, the caller's in-memory one does not.
            updateUnsafe(account.id) { storedToken ->
                if (invalidAuth == null || AuthToken(storedToken).header == invalidAuth.header) {
                    // Runs on a forced refresh (invalidAuth null) or when the stored token is the
                    // one the caller rejected.
                    tokenRefresher.refresh(account, storedToken)
                } else Found(storedToken)
            }.also { newToken ->
                if (newToken is Found) {
                    // Also fires when the stored token was returned unchanged because another
                    // caller had already refreshed it.
                    _refreshFlow.emit(
                        RefreshEvent(
                            accountId = account.id,
                            authorizationHeader = newToken.value.authorizationHeader,
                            expiresAt = newToken.value.expiresAt,
                        )
                    )
                }
            }.map(::AuthToken)
                .also { backOffUntil = clock.now() + cooldown }
        }
    }

    override suspend fun store(accountId: String, token: SAT) {
        val data = tokenJson.encodeToString(tokenSerializer, token)
        // The event goes out before the keychain write, so a subscriber that reacts to it by
        // calling get may still read the previous token.
        _refreshFlow.emit(
            RefreshEvent(
                accountId = accountId,
                authorizationHeader = token.authorizationHeader,
                expiresAt = token.expiresAt,
            )
        )
        keychain.writeToKeychain(accountId, data, serviceIdForKeychain)
    }

    override suspend fun remove(accountId: String) {
        // Overwrites the entry with an empty string instead of deleting it.
        keychain.writeToKeychain(accountId, "", serviceIdForKeychain)
    }

    /**
     * The decode runs on the lookup's value through flatMap. A decode failure becomes NotFound
     * carrying the exception class and message instead of throwing.
     */
    private fun parseToken(result: LookupResult<String>): LookupResult<SAT> = result.flatMap { tokenData ->
        try {
            Found(tokenJson.decodeFromString(tokenSerializer, tokenData))
        } catch (e: Exception) {
            NotFound("Couldn't parse token: ${e::class.simpleName} ${e.message}")
        }
    }

    /**
     * Decodes the stored secret and passes it to transform. The transform result is then
     * re-encoded as the new secret, and the value returned by the keychain is decoded back into
     * the token type.
     */
    private suspend fun updateUnsafe(
        accountId: String,
        transform: suspend (SAT) -> LookupResult<SAT>
    ) = keychain.updateInKeychain(accountId, serviceIdForKeychain) { storedSecret ->
        val storedToken = try {
            tokenJson.decodeFromString(tokenSerializer, storedSecret)
        } catch (e: Exception) {
            Logger.error(e, "Couldn't parse token for account ${accountId}")
            // An unreadable stored token skips transform entirely, so no refresh is attempted for
            // it.
            return@updateInKeychain NotFound("Couldn't parse token: ${e::class.simpleName} ${e.message}")
        }
        transform(storedToken).map { tokenJson.encodeToString(tokenSerializer, it) }
    }.let(::parseToken)

}
