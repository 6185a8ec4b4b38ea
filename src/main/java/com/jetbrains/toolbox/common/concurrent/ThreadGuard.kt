/*
 * Checks that the caller is not on the main thread; reason may be null.
 */
package com.jetbrains.toolbox.common.concurrent

internal interface ThreadGuard {
    fun assertNotMainThread(reason: String?)
}
