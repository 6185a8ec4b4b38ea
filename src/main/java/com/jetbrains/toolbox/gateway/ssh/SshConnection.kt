/*
 * Describes an SSH connection that reports validation failures and runs remote commands as
 * SshProcess handles.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure

interface SshConnection {
    suspend fun validate(): List<SshValidationFailure>
    /**
     * Each option defaults to false when the caller omits it.
     */
    suspend fun executeCommand(command: Array<String>, redirectStderrToStdout: Boolean = false, allocateDynamicProxy: Boolean = false, allocatePty: Boolean = false): SshProcess
}
