/*
 * Both helpers throw a ResultException with the message and attach the given throwables as
 * suppressed exceptions. Their Nothing return type ends control flow at the call.
 */
package com.jetbrains.toolbox

import kotlin.collections.emptyList

fun errorResult(message: String, suppressed: Throwable): Nothing = throw ResultException(message, suppressed)

fun errorResult(message: String, suppressed: List<Throwable> = emptyList()): Nothing =
    ResultException(message).also { e -> suppressed.forEach { e.addSuppressed(it) } }.let { throw it }
