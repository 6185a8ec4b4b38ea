package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.network.AuthInterceptor
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * getAccount reads only the current value of accounts. It returns the first account with a
 * matching id, or null if none matches. tryLoadAccounts takes plain Account values rather than A,
 * so a provider may be handed any Account subtype.
 */
interface AccountProvider<A : Account> : ProtocolHandler {
    /**
     * The display name of the [AccountProvider].
     */
    val displayName: String

    /**
     * A flow of the accounts of this provider.
     */
    val accounts: StateFlow<List<A>>

    /**
     * A flow of authentication events.
     */
    val authEvent: SharedFlow<AuthEvent>

    /**
     * Returns the auth token for the given id, or null.
     * [refresh] requests a renewed token.
     */
    suspend fun getAuth(id: String, refresh: Boolean = false): AuthToken

    /**
     * Logs out of the account with the given id.
     */
    suspend fun logout(id: String)

    /**
     * Tries to get account by its id.
     */
    fun getAccount(id: String): A? = accounts.value.find { it.id == id }

    /**
     * Tries to load the given accounts.
     */
    fun tryLoadAccounts(accounts: List<Account>)

    /**
     * The current authentication state.
     */
    val authState: StateFlow<String?>

    /**
     * Cancels a login in progress.
     */
    fun cancelLogin()

    /**
     * The [AuthInterceptor] of this provider.
     */
    val interceptor: AuthInterceptor
}

interface JetBrainsAccountProvider : AccountProvider<JetBrainsAccount> {
    /** The logged-in account, or null. */
    val activeAccount: StateFlow<JetBrainsAccount?>

    /** Starts a login and returns the address to open in the browser. */
    fun initiateLogin(manual: Boolean = false): String

    /** Logs in with a token handed over by an IDE (Base64 of an OAuth2 response). */
    suspend fun tryHandleIDEToken(ideToken: String): Boolean

    /** Makes [account] the active one with the given authorization, without an OAuth round. */
    suspend fun handleCredentials(account: JetBrainsAccount, authorization: AuthToken)
}
