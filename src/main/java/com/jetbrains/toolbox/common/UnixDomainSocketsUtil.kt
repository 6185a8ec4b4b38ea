/*
 * Picks a file path for a Unix domain socket whose absolute path fits the platform's length limit.
 * It tries the Toolbox cache directory first, then the JVM temp directory, and throws if neither
 * fits.
 */
package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.common.platform.OS
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

object UnixDomainSocketsUtil {

    fun WellKnownPaths.getSocketPath(fileName: String): okio.Path {
        val inTB = toolboxCacheLocation.resolve(fileName)
        if (isValidPath(inTB)) {
            return inTB
        }

        val tmpDir = System.getProperty("java.io.tmpdir").toPath()
        val inTmp = tmpDir.resolve(fileName)
        if (isValidPath(inTmp)) {
            return inTmp
        }

        error(
            "Both $toolboxCacheLocation and $tmpDir are not suitable to create a valid unix domain socket with the fileName $fileName"
        )
    }

    @JvmName("getSocketPathIn")
    fun getSocketPath(paths: WellKnownPaths, fileName: String): okio.Path = paths.getSocketPath(fileName)

    fun isValidPath(socketFile: okio.Path, warnLogger: (Throwable, String) -> Unit = { e, m -> Logger.warn(e, m) }): Boolean {
        val nioPath = try {
            socketFile.toNioPath()
        } catch (t: Throwable) {
            warnLogger(t, "Failed to convert okio path $socketFile to a valid nio path")
            return false
        }
        // Byte length of the absolute path including the terminating null byte
        val byteLength = nioPath.toAbsolutePath().toString().toByteArray(Charsets.UTF_8).size + 1
        // For example, a 103-byte path counts as 104 bytes with its terminator: accepted on
        // Windows and Linux, rejected on Mac.
        return when (OS.type) {
            OS.Type.Windows -> byteLength < 108
            OS.Type.Linux -> byteLength < 108
            OS.Type.Mac -> byteLength < 104
        }
    }
}
