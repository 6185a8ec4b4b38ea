/*
 * Serializable holder for an account list, empty when the field is absent.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.Serializable

@Serializable
internal class AccountsJson(
    private val accounts: List<Account> = emptyList()
)
