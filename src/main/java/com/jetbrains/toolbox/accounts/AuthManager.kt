package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.SharedFlow

/**
 * Token manager.
 */
public interface AuthManager<A: Account, SAT : SecureAccountToken> {

    /**
     * Store [SecureAccountToken] for an account with [key]
     */
    public suspend fun store(key: String, token: SAT)

    /**
     * Remove [SAT] for an account with [key]
     */
    public suspend fun remove(key: String)

    /**
     * Token refresh events.
     */
    public val refreshFlow: SharedFlow<RefreshEvent>

    /**
     * Get possible [AuthToken] for [account].
     */
    public suspend fun get(account: A): LookupResult<AuthToken>

    /**
     * Add token to the internal cache.
     */
    public suspend fun cache(key: String, token: AuthToken)

    /**
     * Get and refresh valid [AuthToken] for [account] if needed. If the currently stored token
     * matches [token] then the latter will be refreshed or revoked in case refresh is not possible.
     */
    public suspend fun refreshAndGet(account: A, token: AuthToken? = null): LookupResult<AuthToken>
}

/**
 * Refreshes the token of [account] only when no usable one is stored.
 */
public suspend fun <A : Account> AuthManager<A, *>.attemptRefreshIfNecessary(account: A) {
    if (get(account) !is LookupResult.Found) refreshAndGet(account)
}
