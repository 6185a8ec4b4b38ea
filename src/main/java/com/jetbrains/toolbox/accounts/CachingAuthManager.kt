/*
 * Wraps another AuthManager with an in-memory map from account id to AuthToken, guarded by one
 * Mutex so the public operations run one at a time. Lookups answer from the map first and fall
 * through to the wrapped manager's get or refreshAndGet only on a miss, writing any found token
 * back. A coroutine started at construction re-emits the wrapped manager's refresh events on this
 * manager's own flow, and cache() emits its own event.
 */
package com.jetbrains.toolbox.accounts

import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CachingAuthManager<A : Account, SAT : SecureAccountToken>(
    origin: AuthManager<A, SAT>,
    private val refreshOnFirstGet: Boolean,
    coroutineScope: CoroutineScope
): AuthManager<A, SAT> {
    private val origin: AuthManager<A, SAT> = origin
    private val lock = Mutex()
    /**
     * Holds the last token seen per account id; it is a plain HashMap, so every read and write
     * happens under lock.
     */
    private val accountIdToAuth = HashMap<String, AuthToken>()
    private val _refreshFlow = MutableSharedFlow<RefreshEvent>()
    override val refreshFlow: SharedFlow<RefreshEvent> = _refreshFlow.asSharedFlow()

    init {
        // forward refresh events of the wrapped manager
        coroutineScope.launch {
            // Runs for the life of coroutineScope; the MutableSharedFlow has no replay, so events
            // emitted while nobody collects refreshFlow are dropped.
            origin.refreshFlow.collect(_refreshFlow)
        }
    }

    override suspend fun get(account: A): LookupResult<AuthToken> = lock.withLock {
        val response = accountIdToAuth[account.id]
        if (response != null) {
            // cache first
            return@withLock LookupResult.Found(response)
        }

        // On a miss, refreshOnFirstGet chooses a forced refresh with no invalid token instead of a
        // plain lookup.
        return@withLock if (refreshOnFirstGet) {
            refreshCacheAndGetUnsafe(account, null)
        } else {
            getCacheAndGetUnsafe(account)
        }
    }

    override suspend fun cache(accountId: String, auth: AuthToken): Unit = lock.withLock {
        accountIdToAuth[accountId] = auth
        _refreshFlow.emit(RefreshEvent(accountId, auth.header, null))
    }

    override suspend fun refreshAndGet(account: A, invalidAuth: AuthToken?): LookupResult<AuthToken> = lock.withLock {
        if (invalidAuth != null) {
            // another thread might have already done the refresh while we were waiting
            val storedAuth = accountIdToAuth[account.id]
            // A cached token that differs from the one the caller reported invalid means a refresh
            // finished while this call waited on the lock, so it is returned without asking origin
            // again; an empty entry or an equal token falls through to a real refresh.
            if (storedAuth != null && storedAuth != invalidAuth) {
                return@withLock LookupResult.Found(storedAuth)
            }
        }

        return@withLock refreshCacheAndGetUnsafe(account, invalidAuth)
    }

    override suspend fun store(accountId: String, token: SAT): Unit = lock.withLock {
        origin.store(accountId, token)
        // The map is written only after origin.store returns, so a throwing store leaves the cache
        // unchanged.
        accountIdToAuth[accountId] = AuthToken(token)
    }

    override suspend fun remove(accountId: String): Unit = lock.withLock {
        accountIdToAuth.remove(accountId)
        origin.remove(accountId)
    }

    // this should be done while locked
    private suspend fun refreshCacheAndGetUnsafe(account: A, invalidAuth: AuthToken?): LookupResult<AuthToken> {
        val response = origin.refreshAndGet(account, invalidAuth)
        // Found replaces the cached entry and NotFound evicts it; any other result leaves whatever
        // was cached.
        when (response) {
            is LookupResult.Found -> {
                accountIdToAuth[account.id] = response.value
            }
            is LookupResult.NotFound -> {
                accountIdToAuth.remove(account.id)
            }
            else -> {
                // anything could happen
            }
        }

        return response
    }

    // this should be done while locked
    private suspend fun getCacheAndGetUnsafe(account: A): LookupResult<AuthToken>  {
        val response = origin.get(account)
        // Unlike the refresh path, NotFound here does not evict; only Found is written back.
        when (response) {
            is LookupResult.Found -> {
                accountIdToAuth[account.id] = response.value
            }
            else -> {
                // ignore
            }
        }

        return response
    }


}
