/*
 * Runs the suspending handler only when the visibility flag is true.
 */
package com.jetbrains.toolbox.gateway.ssh

internal suspend fun dialogVisibilityCollector(it: Boolean, handler: suspend () -> Unit) {
    if (it) {
        handler()
    }
}
