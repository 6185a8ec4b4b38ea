/*
 * Decides whether this process is the main instance on Windows by creating a named,
 * pagefile-backed file mapping whose name comes from the user profile path.
 * makeSingleApplicationKey hashes a fixed UUID and the profile path with MD5, and makeFileName
 * turns that key into the mapping name. The first process to create the mapping is main and keeps
 * the handle in fileMapping until releaseMainInstance closes it. Later processes get
 * ERROR_ALREADY_EXISTS, close their own handle and report secondary. A null handle makes the
 * method return false, while unexpected exceptions close the handle and are rethrown.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.log.BootstrapLogger
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import java.security.MessageDigest
import org.tinylog.Level
import org.tinylog.kotlin.Logger

/**
 * The opt-in is required by ByteArray.toHexString, which both hashing methods use.
 */
@OptIn(ExperimentalStdlibApi::class)
class Win32ApplicationStartLock(private val bootstrapLogger: BootstrapLogger) : ApplicationStartLock() {
    /**
     * Holds a handle only while this process owns the mapping or is still checking it;
     * safeCloseHandle always resets it to null.
     */
    private var fileMapping: WinNT.HANDLE? = null

    override fun tryAcquireMainInstance(): Boolean {
        require(OS.isWindows) { "This is a Windows-specific implementation" }

        return try {
            val uniqueKey = makeSingleApplicationKey()
            // For example, a key "a1b2" yields "qipc_sharedmemory_ab" followed by the 40 hex
            // characters of the SHA-1 of "a1b2".
            val mappingName = makeFileName(uniqueKey, "qipc_sharedmemory_")

            bootstrapLogger.logWithFallback(Level.INFO, "Trying to acquire file mapping: $mappingName")

            // Create or open the mapping
            fileMapping = Kernel32.INSTANCE.CreateFileMapping(
                WinBase.INVALID_HANDLE_VALUE,
                null,
                PAGE_READWRITE,
                0,
                65535,
                mappingName + "\u0000"
            )

            // A failed create does not throw; it reports this process as not the main instance.
            if (fileMapping == null) {
                val error = Kernel32.INSTANCE.GetLastError()
                bootstrapLogger.logWithFallback(Level.ERROR, "Failed to access file mapping: $error")
                return false
            }

            // Win32 returns a valid handle to an existing mapping and sets ERROR_ALREADY_EXISTS,
            // so the last error must be read right after the call, before any other Win32 call
            // overwrites it.
            val mappingAlreadyExists = Kernel32.INSTANCE.GetLastError() == WinError.ERROR_ALREADY_EXISTS
            if (mappingAlreadyExists) {
                bootstrapLogger.logWithFallback(Level.INFO, "instance type: SECONDARY")
                // A secondary does not keep its handle, so only the main instance holds the
                // mapping open. Once that handle closes, the named object can vanish and a later
                // process can become main.
                safeCloseHandle()
            } else {
                bootstrapLogger.logWithFallback(Level.INFO, "instance type: MAIN")
            }
            !mappingAlreadyExists
        } catch (e: Throwable) {
            bootstrapLogger.logWithFallback(Level.ERROR, "Unexpected error while checking the file mapping", e)
            safeCloseHandle()
            throw e
        }
    }

    override fun releaseMainInstance() {
        safeCloseHandle()
    }

    // Hex MD5 of a fixed UUID and the user profile path
    fun makeSingleApplicationKey(): String {
        val digest = MessageDigest.getInstance("MD5")
        digest.update("6CB3F228-C947-4507-AB81-7E65EFA92B87".toByteArray())
        // Backslashes become forward slashes before hashing. A missing USERPROFILE throws
        // IllegalStateException, which the caller's catch logs and rethrows.
        digest.update(
            (System.getenv("USERPROFILE")
                ?: error("USERPROFILE environment variable is not set")).replace("\\", "/")
                .toByteArray()
        )
        // A 16-byte MD5 digest gives 32 lowercase hex characters.
        return digest.digest().toHexString()
    }

    fun makeFileName(key: String, prefix: String): String {
        if (key.isEmpty()) {
            return ""
        }
        val result = StringBuilder(prefix)
        val digest = MessageDigest.getInstance("SHA-1")
        val hash = digest.digest(key.toByteArray()).toHexString()
        // Only the letters of the key are kept; for a hex key these are the a–f digits.
        result.append(key.filter { it.isLetter() })
        result.append(hash)
        return result.toString()
    }

    private fun safeCloseHandle() {
        fileMapping?.let { handle ->
            try {
                if (Kernel32.INSTANCE.CloseHandle(handle)) {
                    bootstrapLogger.logWithFallback(Level.INFO, "Successfully closed file mapping handle")
                } else {
                    bootstrapLogger.logWithFallback(
                        Level.WARN,
                        "Failed to close handle: ${Kernel32.INSTANCE.GetLastError()}"
                    )
                }
            } catch (e: Exception) {
                bootstrapLogger.logWithFallback(Level.WARN, "Error while closing handle", e)
            }
        }
        // Cleared even when closing failed, so a repeat call never closes the same handle twice.
        fileMapping = null
    }

    companion object {
        private const val PAGE_READWRITE = 0x04
    }
}

// Logs through tinylog once it is enabled, otherwise keeps the entry and writes it directly
private fun BootstrapLogger.logWithFallback(level: Level, message: String, exception: Throwable? = null) {
    if (isTinylogEnabled) {
        // INFO and any other level are logged as info.
        when (level) {
            Level.ERROR -> if (exception == null) Logger.error(message) else Logger.error(exception, message)
            Level.WARN -> if (exception == null) Logger.warn(message) else Logger.warn(exception, message)
            else -> Logger.info(message)
        }
    } else {
        messages.add(BootstrapLogger.LogEntry(level, message, exception))
        // warnings carry only the exception's description, errors the full stack trace
        val exceptionInfo = exception?.let {
            if (level == Level.WARN) "\n$it" else "\n" + it.stackTraceToString()
        } ?: ""
        writeln(level, message + exceptionInfo)
    }
}
