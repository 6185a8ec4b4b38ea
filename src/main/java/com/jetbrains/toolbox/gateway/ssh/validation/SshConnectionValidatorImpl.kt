/*
 * Builds the full environment id by pairing the given id with the provider id fixed at
 * construction, so the same environment id from two providers names different connections. The
 * connection service then opens or reuses that connection, and the connection's own validate
 * produces the failure list.
 */
package com.jetbrains.toolbox.gateway.ssh.validation

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshConnectionValidator
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ssh.SshConnectionService

/**
 * Checks a plugin's connection info by running a trivial command over the (pooled) ssh connection
 * of that environment.
 */
class SshConnectionValidatorImpl(
    private val providerId: String,
    private val sshConnectionService: SshConnectionService,
) : SshConnectionValidator {
    /**
     * No check of its own happens here; the result is exactly what the connection's validate
     * returns.
     */
    override suspend fun validate(environmentId: String, connectionInfo: SshConnectionInfo): List<SshValidationFailure> =
        sshConnectionService.connect(DevEnvironmentId(DevEnvironmentProviderId(providerId), environmentId), connectionInfo).validate()
}
