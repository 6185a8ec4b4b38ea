/*
 * Declares the account service: its providers, a live account list and a stream of authentication
 * events, plus protocol request handling.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface AccountManager : ProtocolHandler {
    val providers: List<AccountProvider<Account>>

    val accounts: StateFlow<List<Account>>

    /**
     * Authentication events.
     */
    val authEvent: SharedFlow<AuthEvent>
}
