/*
 * Gives accounts a null-tolerant check for an internal email domain.
 */
package com.jetbrains.toolbox.accounts

internal interface AccountWithEmail {
    val email: String?

    fun isInternal() = email?.endsWith("@jetbrains.com") ?: false
}
