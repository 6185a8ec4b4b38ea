/*
 * Connects to a destination with an OpenSSH configuration, waits for the ssh process to end and
 * hands back the process only when it exits with code 0. Authentication sessions follow the
 * process's own events: they open on AuthenticationStarted and close on AuthenticationFinished,
 * with failed attempts and askpass requests reported in between. An ssh-add listener attached to
 * the process definition asks the user before adding a key and passes an askpass log path through
 * the ssh-add environment. Reported ssh errors are collected as validation failures in a list.
 */
package com.jetbrains.toolbox.gateway.ssh.openssh

import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure.HostKeyVerificationFailed
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure.InaccessibleFile
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure.SimpleValidationFailures.CONNECTION_REFUSED
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure.SimpleValidationFailures.CONNECTION_TIMEOUT
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure.SimpleValidationFailures.FORWARDING_PROHIBITED
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure.SimpleValidationFailures.HOST_UNREACHABLE
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure.SimpleValidationFailures.WRONG_CREDENTIALS
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure.SshAgentConflict
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure.TooWidePermissions
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure.UnknownSshValidationFailure
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure.UnresolvedHostname
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ssh.SshAuthenticationManager
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.openssh.AfterSshAddListener
import com.jetbrains.toolbox.openssh.BeforeSshAddListener
import com.jetbrains.toolbox.openssh.OnAskpassRequestSshAddListener
import com.jetbrains.toolbox.openssh.SshAddContext
import com.jetbrains.toolbox.openssh.SshAddResult
import com.jetbrains.toolbox.openssh.SshError
import com.jetbrains.toolbox.openssh.SshEvent
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Session and askpass steps are skipped when sshConnectionInfo.customAskpass is true, except the
 * ssh-add listener's askpass request callback, which always reports.
 */
internal class OpenSshConnection(
    private val sshConfig: OpenSshConfig,
    private val sshConnectionInfo: OpenSshConnectionInfo,
    private val devEnvironmentId: DevEnvironmentId,
    private val authenticationManager: SshAuthenticationManager,
    dialogManager: DialogManager,
) {
    /**
     * Set by waitForConnection, and awaitFinished reads it again for its log line, so
     * waitForConnection must run before anything touches it.
     */
    private lateinit var internalSshProcess: InternalSshProcess

    private val sshAddListener = object : AfterSshAddListener, BeforeSshAddListener, OnAskpassRequestSshAddListener {
        override suspend fun beforeSshAdd(context: SshAddContext) {
            if (customAskpass()) return

            // The session is keyed by the ssh-add context id, and the log file is named after the
            // environment id and that same id.
            authenticationManager.createSession(context.id, devEnvironmentId, sshConnectionInfo.shouldAskForPassword)
            val askPassLogFile = createAskpassLogFile(devEnvironmentId, context.id)
            val customAskpassConfirmed = dialogManager.showSshAgentAdditionConfirmationDialog(context.keyPath)

            // A declined dialog cancels the run and leaves the log path out of the environment.
            if (!customAskpassConfirmed)
                context.cancel()
            else {
                context.environment.put(
                    "TB_ASKPASS_LOG",
                    askPassLogFile.toString()
                ) // askpass log location passed to the ssh-add environment
            }
        }

        override suspend fun onAskpassRequest(context: SshAddContext) {
            authenticationManager.reportAskpassRequest(context.id)
        }

        // Closes the session unless custom askpass is set, then shows a dialog for a failure and
        // only logs a user cancel.
        override suspend fun afterSshAdd(context: SshAddContext, result: SshAddResult) {
            if (!customAskpass()) authenticationManager.closeSession(context.id)
            when (result) {
                SshAddResult.Success -> {} //this is expected, we do nothing
                is SshAddResult.Failure -> dialogManager.showSshAddFailureDialog(context.keyPath, result.errorMessage)
                SshAddResult.CancelledByUser -> Logger.info("The addition of SSH key: '${context.keyPath}' was cancelled by the user")
            }
        }
    }

    /**
     * Starts ssh to sshConnectionInfo.destinationString with a definition that carries the ssh-add
     * listener, then suspends until it exits. It returns the process for exit code 0 and null for
     * any other code.
     */
    suspend fun waitForConnection(): OpenSshProcess? {
        val process = sshConfig.configureOpenSsh().connect(sshConnectionInfo.destinationString, sshProcessDefinitionFactory())
        internalSshProcess = InternalSshProcess(process)

        return internalSshProcess.awaitFinished()
    }

    /**
     * Each call builds a fresh definition, but all of them share the same sshAddListener object.
     */
    private fun sshProcessDefinitionFactory(): OpenSshProcessDefinitionBuilder {
        return OpenSshProcessDefinition.build()
            .addListener(sshAddListener)
    }

    private fun customAskpass(): Boolean = sshConnectionInfo.customAskpass

    /**
     * Only computes a path under askpassLogDirectory named "<devEnvironmentId>-<id>.log", using
     * the environment id's string form; nothing is created on disk here.
     */
    private fun createAskpassLogFile(devEnvironmentId: DevEnvironmentId, id: String): Path =
        sshConfig.askpassLogDirectory / "$devEnvironmentId-$id.log"

    /**
     * Wraps one process; its event job starts in GlobalScope as soon as the wrapper is built, not
     * in a scope tied to this connection.
     */
    private inner class InternalSshProcess(val openSshProcess: Open4kProcess<OpenSshProcessDefinition>) {
        /**
         * Failures are appended in place to the list inside the flow, so the flow's value object
         * stays the same and duplicates are kept in arrival order.
         */
        val sshErrors = MutableStateFlow<MutableList<SshValidationFailure>>(mutableListOf())

        @OptIn(DelicateCoroutinesApi::class)
        private val eventReadingJob = GlobalScope.launch {
            openSshProcess.events.collect {
                when (it) {
                    // The session is closed as soon as authentication finishes, while the ssh
                    // process itself keeps running.
                    SshEvent.AuthenticationFinished -> {
                        if (customAskpass()) return@collect
                        Logger.info("Authentication succeeded for connection: ${devEnvironmentId}")
                        authenticationManager.closeSession(openSshProcess.id)
                    }

                    is SshEvent.AuthenticationStarted -> {
                        // return@collect skips only this one event; collection goes on with the
                        // next.
                        if (customAskpass()) return@collect
                        Logger.info("Authentication started for host: ${it.host} as user: ${it.user}")

                        // The session is keyed by the process id, the same id the failure and
                        // askpass reports below use.
                        authenticationManager.createSession(
                            openSshProcess.id, devEnvironmentId, sshConnectionInfo.shouldAskForPassword
                        )
                    }

                    SshEvent.AuthenticationFailed -> {
                        if (customAskpass()) return@collect
                        Logger.info("Authentication failed for connection: ${devEnvironmentId}.")
                        authenticationManager.reportError(openSshProcess.id, "Authentication failed")
                    }

                    SshEvent.AskpassRequested -> {
                        if (customAskpass()) return@collect
                        authenticationManager.reportAskpassRequest(openSshProcess.id)
                    }

                    is SshError.HostKeyVerificationFailed -> sshErrors.value.add(
                        HostKeyVerificationFailed(
                            it.host
                        )
                    )
                    // Each plain error maps to one fixed failure, with AuthenticationError
                    // becoming WRONG_CREDENTIALS; errors that carry data copy their fields into
                    // the matching failure type.
                    SshError.AuthenticationError -> sshErrors.value.add(WRONG_CREDENTIALS)
                    SshError.ConnectionRefused -> sshErrors.value.add(CONNECTION_REFUSED)
                    SshError.ConnectionTimeout -> sshErrors.value.add(CONNECTION_TIMEOUT)
                    SshError.HostUnreachable -> sshErrors.value.add(HOST_UNREACHABLE)
                    SshError.ForwardingProhibited -> sshErrors.value.add(FORWARDING_PROHIBITED)

                    is SshError.InaccessibleFile -> sshErrors.value.add(
                        InaccessibleFile(
                            it.type,
                            it.path,
                            it.reason
                        )
                    )

                    is SshError.TooWidePermissions -> sshErrors.value.add(
                        TooWidePermissions(
                            it.keyPath
                        )
                    )

                    is SshError.UnknownError -> sshErrors.value.add(
                        UnknownSshValidationFailure(
                            it.exitCode, it.stdout, it.stderr
                        )
                    )

                    is SshError.UnresolvedHostname -> sshErrors.value.add(
                        UnresolvedHostname(
                            it.hostname,
                            it.reason
                        )
                    )

                    is SshError.SshAgentConflict -> {
                        if (sshErrors.value.isEmpty()) {
                            // SshAgentConflict is only recorded when other errors were already reported
                            return@collect
                        }

                        // For example, [CONNECTION_REFUSED] followed by a conflict becomes
                        // [CONNECTION_REFUSED, SshAgentConflict(...)], while a conflict that
                        // arrives first is dropped for good.
                        sshErrors.value.add(SshAgentConflict(it.identityAgentPath, it.sshAuthSock))
                    }
                }
            }
        }

        /**
         * Waits on the exit code: 0 returns the process cast to OpenSshProcess, and any other code
         * is logged at debug level and gives null; the collected sshErrors are not consulted.
         */
        suspend fun awaitFinished(): OpenSshProcess? {
            return when (openSshProcess.exitCode().await()) {
                0 -> openSshProcess as OpenSshProcess? // if the exit code was 0, we assume that the connection was successful and return the finalized session
                else -> {
                    Logger.debug { "Gateway connection error: ${internalSshProcess.openSshProcess.exitCode().await()}" }
                    null
                }
            }
        }

    }
}
