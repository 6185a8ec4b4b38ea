/*
 * Ignores its Unit argument and always returns an empty password string.
 */
package com.jetbrains.toolbox.gateway.ssh

internal suspend fun passwordEmptyFallback(value: Unit): String {
    return ""
}
