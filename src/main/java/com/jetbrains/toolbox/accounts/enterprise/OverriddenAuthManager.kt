/*
 * Serves the authorization header from the enterprise machine config whenever one is set, and
 * otherwise hands calls to a fallback AuthManager. Each call reads the config StateFlow's current
 * value, so a config change takes effect on the next call. Refresh events from the config and the
 * fallback are merged into one flow that is shared eagerly in the given scope.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.LookupResult
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshEvent
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.shareIn
import kotlinx.datetime.Instant

/**
 * Auth manager that serves the authorization token overridden in the enterprise machine config
 * and delegates to the fallback manager otherwise.
 * The overridden token is never cached or stored.
 */
class OverriddenAuthManager(
    private val enterpriseConfigFlow: StateFlow<EnterpriseConfig?>,
    fallback: AuthManager<ToolboxEnterpriseAccount, in OAuthSecureToken>,
    coroutineScope: CoroutineScope
) : AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken> {

    /**
     * The constructor accepts a manager that consumes any supertype of OAuthSecureToken, and this
     * unchecked cast narrows it to this class's own token type.
     */
    @Suppress("UNCHECKED_CAST")
    private val fallback: AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken> =
        fallback as AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>

    /**
     * A config header always wins over the fallback's event. A fallback event has its expiry
     * clipped to the config's expiry, so an earlier config expiry T1 and a later fallback expiry
     * T2 give T1.
     */
    private val mergedRefreshFlow = combineTransform(
        enterpriseConfigFlow.map { config ->
            config?.machineConfig?.let { machineConfig ->
                machineConfig.overriddenAuthorization?.let { overriddenAuthorization ->
                    RefreshEvent(
                        accountId = null,
                        authorizationHeader = overriddenAuthorization,
                        expiresAt = machineConfig.expiresAt
                    )
                }
            }
        },
        // Emits null on subscription so the combined flow starts without waiting for the fallback
        this.fallback.refreshFlow.onSubscription<RefreshEvent?> { emit(null) }
    ) { (configEvent, fallbackEvent) ->
        val event = configEvent
            ?: fallbackEvent?.copy(
                expiresAt = enterpriseConfigFlow.value?.machineConfig?.expiresAt.minOfNullable(fallbackEvent.expiresAt)
            )
            ?: return@combineTransform

        // This is reached only when one side has an event, so the flow never carries null. While
        // the override is set, every fallback emission rebuilds the same config event, and
        // distinctUntilChanged drops these repeats.
        emit(event)
    }.distinctUntilChanged().shareIn(coroutineScope, SharingStarted.Eagerly)

    override val refreshFlow: SharedFlow<RefreshEvent>
        get() = mergedRefreshFlow

    override suspend fun get(account: ToolboxEnterpriseAccount): LookupResult<AuthToken> {
        // The override token carries only the header, with no expiry or other fields.
        return enterpriseConfigFlow.value?.machineConfig?.overriddenAuthorization?.let { overriddenAuthorization ->
            LookupResult.Found(
                AuthToken(overriddenAuthorization, null, null, null)
            )
        } ?: fallback.get(account)
    }

    override suspend fun cache(
        accountId: String,
        auth: AuthToken
    ) {
        // While an override is set, tokens the caller obtained are not passed on to the fallback.
        if (enterpriseConfigFlow.value?.machineConfig?.overriddenAuthorization == null) {
            fallback.cache(accountId, auth)
        }
    }

    override suspend fun refreshAndGet(
        account: ToolboxEnterpriseAccount,
        invalidAuth: AuthToken?
    ): LookupResult<AuthToken> {
        val overriddenAuth = enterpriseConfigFlow.value?.machineConfig?.overriddenAuthorization?.let { overriddenAuthorization ->
            AuthToken(overriddenAuthorization, null, null, null)
        }

        // The config header cannot be refreshed, so if the caller reports it as invalid, the
        // result is NotFound rather than the same header again.
        return if (overriddenAuth != null && invalidAuth == null)
            LookupResult.Found(overriddenAuth)
        else overriddenAuth?.let {
            LookupResult.NotFound("Overridden authorization token is invalid")
        } ?: fallback.refreshAndGet(account, invalidAuth)
    }

    override suspend fun store(
        accountId: String,
        token: OAuthSecureToken
    ) {
        if (enterpriseConfigFlow.value?.machineConfig?.overriddenAuthorization == null) {
            fallback.store(accountId, token)
        }
    }

    /**
     * Removal reaches the fallback even while an override is set.
     */
    override suspend fun remove(accountId: String) {
        fallback.remove(accountId)
    }

    /**
     * A null Instant sets no limit, so the other value wins: null and T give T.
     */
    private fun Instant?.minOfNullable(another: Instant?): Instant? {
        return if (this == null) another
        else if (another == null) this
        else minOf(this, another)
    }
}
