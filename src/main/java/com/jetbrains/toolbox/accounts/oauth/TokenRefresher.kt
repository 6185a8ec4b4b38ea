/*
 * Defines how an account's stored secure token is exchanged for a refreshed one, reported as a
 * LookupResult.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.LookupResult
import com.jetbrains.toolbox.accounts.SecureAccountToken

interface TokenRefresher<A : Account, SAT : SecureAccountToken> {
    suspend fun refresh(account: A, previousToken: SAT): LookupResult<SAT>
}
