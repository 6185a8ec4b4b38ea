/*
 * Returns the given password string unchanged, as a suspending identity mapping.
 */
package com.jetbrains.toolbox.gateway.ssh

internal suspend fun passwordPassthrough(value: String): String {
    return value
}
