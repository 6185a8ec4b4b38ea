/*
 * Pairs an optional account id with its authorization header and nullable expiry.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.datetime.Instant

data class RefreshEvent(
    val accountId: String?,
    val authorizationHeader: String,
    val expiresAt: Instant?,
)
