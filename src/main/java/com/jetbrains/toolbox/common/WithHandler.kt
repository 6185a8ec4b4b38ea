package com.jetbrains.toolbox.common

import java.util.concurrent.CancellationException

fun Throwable.nonFatalOrThrow(): Throwable = if (isFatal(this)) throw this else this


/**
 * CancellationException counts as fatal so coroutine cancellation keeps propagating.
 */
fun isFatal(t: Throwable): Boolean = when (t) {
    is VirtualMachineError, is ThreadDeath, is InterruptedException, is LinkageError, is CancellationException -> true
    else -> false
}

/** The same test as [isFatal], called on the throwable. */
@JvmName("isFatalThrowable")
fun Throwable.isFatal(): Boolean = isFatal(this)

val Throwable.isFatal: Boolean get() = isFatal(this)
