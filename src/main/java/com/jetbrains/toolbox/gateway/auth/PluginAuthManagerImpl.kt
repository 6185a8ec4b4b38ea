package com.jetbrains.toolbox.gateway.auth

import com.jetbrains.toolbox.accounts.PluginAccountWrapper
import com.jetbrains.toolbox.accounts.PluginSecureToken
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.AccountWithStatus
import com.jetbrains.toolbox.api.core.auth.AuthEvent

/**
 * Only login and logout reach plugins; malformed, rejected and extra-removed events map to null.
 * The when has no else branch, so every new event type must be handled here.
 */
fun com.jetbrains.toolbox.accounts.AuthEvent.toPluginAuthEvent(): AuthEvent? {
    return when (this) {
        is com.jetbrains.toolbox.accounts.AuthEvent.LoggedIn<*> -> {
            AuthEvent(
                accountId = this.account.id,
                status = AuthEvent.Type.LOGIN,
            )
        }
        is com.jetbrains.toolbox.accounts.AuthEvent.LoggedOut<*> -> {
            AuthEvent(
                accountId = this.account.id,
                status = AuthEvent.Type.LOGOUT,
            )
        }
        is com.jetbrains.toolbox.accounts.AuthEvent.MalformedToken -> null
        is com.jetbrains.toolbox.accounts.AuthEvent.Rejected -> null
        is com.jetbrains.toolbox.accounts.AuthEvent.ExtraAccountsRemoved -> null
    }
}

/**
 * Gives the plugin its own account type together with the wrapper's expired flag.
 */
fun <A : Account> PluginAccountWrapper<out A>.toAccountWithStatus(): AccountWithStatus<A>  {
    return AccountWithStatus(
        account = this.javaPluginAccount,
        expired = this.expired,
    )
}

/**
 * The plugin receives only the authorization header value.
 */
fun PluginSecureToken.toExternal() = PluginTokenWrapper(this.getAuthorizationHeader())
