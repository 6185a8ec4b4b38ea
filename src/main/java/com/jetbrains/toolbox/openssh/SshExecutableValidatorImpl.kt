/*
 * Runs the given executable with -V, waits up to five seconds, and classifies it by its STDERR
 * banner as Windows OpenSSH, plain OpenSSH, or neither. Launch errors, timeouts, non-zero exits
 * and other exceptions all yield Result.Failure instead of propagating.
 */
package com.jetbrains.toolbox.openssh

import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.tinylog.kotlin.Logger

class SshExecutableValidatorImpl : SshExecutableValidator {

    override fun validate(executable: String): SshExecutableValidator.Result {
        Logger.debug("Testing OpenSSH client in path: $executable")

        return try {
            val process = try {
                ProcessBuilder(executable, "-V").start()
            } catch (e: IOException) {
                // This early return exits the outer try directly, so only the message is logged,
                // not the stack trace.
                Logger.debug("Starting $executable failed: ${e.message}")
                return SshExecutableValidator.Result.Failure
            }

            val processHandle = try {
                // onExit completes with the same Process once it ends; the timed get throws
                // TimeoutException after five seconds.
                process.onExit().get(5, TimeUnit.SECONDS)
            } catch (e: TimeoutException) {
                // Kill the stuck child before rethrowing, so the outer catch turns the timeout
                // into Failure.
                process.destroyForcibly()
                throw e
            }

            if (processHandle.exitValue() != 0) {
                return SshExecutableValidator.Result.Failure
            }

            // The trimmed STDERR text becomes the reported version string.
            val stderrLines = String(processHandle.errorStream.readAllBytes(), Charsets.UTF_8).trim()
            val stdoutLines = String(processHandle.inputStream.readAllBytes(), Charsets.UTF_8).trim()

            Logger.debug("STDERR: $stderrLines")
            Logger.debug("STDOUT: $stdoutLines")

            // The Windows marker must be checked first, as it also contains "OpenSSH"
            if (stderrLines.contains("OpenSSH_for_Windows")) {
                SshExecutableValidator.Result.Success(SshExecutableType.OPENSSH_WINDOWS, stderrLines)
            } else if (stderrLines.contains("OpenSSH")) {
                SshExecutableValidator.Result.Success(SshExecutableType.OPENSSH, stderrLines)
            } else {
                SshExecutableValidator.Result.Failure
            }
        } catch (e: Exception) {
            // This also handles the rethrown timeout, interruption or execution errors from get,
            // and stream read errors.
            Logger.debug(e, "Testing $executable failed")
            SshExecutableValidator.Result.Failure
        }
    }
}
