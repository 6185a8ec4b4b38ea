@file:JvmName("ThreadGuardKt")

package com.jetbrains.toolbox.common.concurrent

import org.tinylog.kotlin.Logger

/**
 * The AWT event dispatch thread counts as main, recognised only by its name prefix.
 */
private val isMainThread = { thread: Thread ->
    thread.name.startsWith("AWT-EventQueue")
}

private fun exception(reason: String?): IoOnMainThreadException {
    val stackTrace = Exception().stackTrace
    // The top frame is in this file, so its file name also matches the guard objects and
    // assertNotMainThread, which dropWhile strips.
    val currentFileName = stackTrace.first().fileName

    // Filter out the caller(s) to this method.
    val cleaned = stackTrace.dropWhile { it.fileName == currentFileName }.toTypedArray()

    // Use reason from the argument, otherwise use the top of the stack.
    val message = reason ?: cleaned.first().let { "${it.className.substringAfterLast(".")}.${it.methodName}" }
    val exception = IoOnMainThreadException(message)
    // The reported stack starts at the guarded caller rather than inside this file.
    exception.stackTrace = cleaned
    return exception
}

/**
 * The variable is read once, on first use, so later changes are ignored. An unknown value throws
 * at that first call.
 */
private val guard by lazy {
    val ioGuardLevel = System.getenv("TOOLBOX_IO_ON_MAIN_THREAD")
    when (ioGuardLevel) {
        "" -> object : ThreadGuard {
            override fun assertNotMainThread(reason: String?) {
                // intentionally empty
            }
        }

        "log" -> object : ThreadGuard {
            override fun assertNotMainThread(reason: String?) {
                if (isMainThread(Thread.currentThread())) {
                    Logger.error(exception(reason))
                }
            }
        }

        // Unset behaves like empty: no check at all.
        null -> object : ThreadGuard {
            override fun assertNotMainThread(reason: String?) {
                // intentionally empty
            }
        }

        "throw" -> object : ThreadGuard {
            override fun assertNotMainThread(reason: String?) {
                if (isMainThread(Thread.currentThread())) {
                    throw exception(reason)
                }
            }
        }

        "terminate" -> object : ThreadGuard {
            override fun assertNotMainThread(reason: String?) {
                if (isMainThread(Thread.currentThread())) {
                    Logger.error(exception(reason))
                    System.exit(1)
                    throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
                }
            }
        }

        else -> throw Exception("Unknown guard level='$ioGuardLevel'")
    }
}

/**
 * Used to verify that I/O is called on non-UI thread.
 *
 * @param reason Guarded method's name can be inferred from the stack, but can be used to provide an explicit name.
 */
fun assertNotMainThread(reason: String? = null) {
    guard.assertNotMainThread(reason)
}
