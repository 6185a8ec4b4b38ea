/*
 * Describes what an SSH connection check returns. A validator takes an environment id and its
 * connection info and gives back a list of failures. Each failure is either one of the fixed
 * simple kinds or a record whose details explain it, such as an exit code with its output, a key,
 * a path or a host.
 */
package com.jetbrains.toolbox.api.remoteDev.ssh.validation

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo

/** Tries an SSH connection and lists what went wrong; an empty list means it works. */
interface SshConnectionValidator {
    suspend fun validate(environmentId: String, connectionInfo: SshConnectionInfo): List<SshValidationFailure>
}

/**
 * Sealed, so a `when` over the failures can name every kind and need no else branch.
 */
sealed interface SshValidationFailure {
    enum class SimpleValidationFailures : SshValidationFailure {
        HOST_UNREACHABLE, CONNECTION_TIMEOUT, CONNECTION_REFUSED, WRONG_CREDENTIALS, FORWARDING_PROHIBITED
    }

    data class UnknownSshValidationFailure(val exitCode: Int, val stdout: String, val stderr: String) : SshValidationFailure
    data class TooWidePermissions(val key: String) : SshValidationFailure
    data class InaccessibleFile(val fileType: String, val path: String, val reason: String) : SshValidationFailure
    data class HostKeyVerificationFailed(val host: String) : SshValidationFailure
    data class NonZeroExitCode(val exitCode: Int) : SshValidationFailure
    data class SshAgentConflict(val identityAgentPath: String?, val sshAuthSock: String?) : SshValidationFailure
    data class UnresolvedHostname(val hostname: String, val reason: String) : SshValidationFailure
}
