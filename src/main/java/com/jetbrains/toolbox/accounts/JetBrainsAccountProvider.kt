package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.StateFlow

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
