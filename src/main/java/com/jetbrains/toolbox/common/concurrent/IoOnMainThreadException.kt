/*
 * Exception whose message adds "is called on main thread." after the given name.
 */
package com.jetbrains.toolbox.common.concurrent

internal class IoOnMainThreadException(message: String) : RuntimeException("$message is called on main thread.")
