/*
 * Decides whether this process is the main application instance on Unix by taking a shared
 * Semaphore. The process that gets it keeps a release closure, and releaseMainInstance later runs
 * that closure. If setup or the acquire attempt throws, the error is logged, logging switches to
 * the SecondaryInstance flavor, and the process exits with its own code. The file-private
 * logWithFallback sends messages to tinylog once it is enabled, and to the bootstrap logger before
 * that.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.log.BootstrapLogger
import org.tinylog.Level
import org.tinylog.kotlin.Logger
import kotlin.system.exitProcess

class UnixApplicationStartLock(private val bootstrapLogger: BootstrapLogger) : ApplicationStartLock() {
    /**
     * Starts as a no-op, so releaseMainInstance does nothing for a secondary instance or before
     * any acquire attempt; it is replaced only when the lock is won.
     */
    private var releaseHandler: () -> Unit = {}

    override fun tryAcquireMainInstance(): Boolean {
        require(OS.isUnix) { "This is a Unix-specific implementation" }

        return try {
            val primaryLock = Semaphore(
                bootstrapLogger,
                205,
                1
            )
            try {
                primaryLock.createOrAttach()
            } catch (e: Throwable) {
                bootstrapLogger.logWithFallback(Level.ERROR, "Failed to initialize Toolbox application", e)
                bootstrapLogger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)
                // Exit code 43 marks a failure to create or attach the semaphore, and 44 in the
                // outer catch marks any later failure, so the exit status shows which step broke.
                exitProcess(43)
            }

            val isMainInstance = primaryLock.tryAcquire()
            if (isMainInstance) {
                // The closure captures this same primaryLock, so release acts on the semaphore
                // that was acquired.
                releaseHandler = { primaryLock.release() }
                bootstrapLogger.logWithFallback(Level.INFO, "Running as main instance")
            } else {
                bootstrapLogger.logWithFallback(Level.INFO, "Running as secondary instance")
            }
            isMainInstance

        } catch (e: Throwable) {
            bootstrapLogger.logWithFallback(Level.ERROR, "Failed to determine if this is the main instance", e)
            bootstrapLogger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)
            exitProcess(44)
        }
    }

    override fun releaseMainInstance() {
        releaseHandler()
    }
}

// Logs through tinylog once it is enabled, otherwise keeps the entry and writes it directly
private fun BootstrapLogger.logWithFallback(level: Level, message: String, exception: Throwable? = null) {
    if (isTinylogEnabled) {
        // Every level except ERROR, WARN included, is logged as info under tinylog.
        if (level == Level.ERROR) {
            if (exception == null) Logger.error(message) else Logger.error(exception, message)
        } else {
            Logger.info(message)
        }
    } else {
        // Before tinylog is ready, the entry is kept in messages and also written at once, with
        // the full stack trace appended when there is an exception.
        messages.add(BootstrapLogger.LogEntry(level, message, exception))
        val exceptionInfo = exception?.let { "\n" + it.stackTraceToString() } ?: ""
        writeln(level, message + exceptionInfo)
    }
}
