/*
 * Runs commands on a remote environment through an OpenSSH executable and turns what ssh reports
 * into validation failures. executeCommand and validate both go through
 * executeWithLogAndAuthentication. It reuses or rebuilds a runner cached per executable path,
 * creates the process, wraps it in InternalSshProcess and only then starts it. The runner's
 * listeners open and close authentication sessions around each ssh and ssh-add run, and skip those
 * calls when a custom askpass executable is set. Each wrapper collects the process's ssh errors
 * into a failure set and, without custom askpass, keeps an askpass log file that is logged and
 * deleted when the process ends.
 */
package com.jetbrains.toolbox.gateway.ssh.openssh

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.ssh.SshAuthenticationManager
import com.jetbrains.toolbox.gateway.ssh.SshConnection
import com.jetbrains.toolbox.gateway.ssh.SshOutputDumpImpl
import com.jetbrains.toolbox.gateway.ssh.SshProcess
import com.jetbrains.toolbox.gateway.ssh.awaitOrKill
import com.jetbrains.toolbox.gateway.ssh.readStderr
import com.jetbrains.toolbox.gateway.ssh.readStdout
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.openssh.OpenSsh
import com.jetbrains.toolbox.openssh.AfterSshAddListener
import com.jetbrains.toolbox.openssh.AfterSshListener
import com.jetbrains.toolbox.openssh.BeforeSshAddListener
import com.jetbrains.toolbox.openssh.BeforeSshListener
import com.jetbrains.toolbox.openssh.OnAskpassRequestSshAddListener
import com.jetbrains.toolbox.openssh.SshAddContext
import com.jetbrains.toolbox.openssh.SshAddResult
import com.jetbrains.toolbox.openssh.SshContext
import com.jetbrains.toolbox.openssh.OpenSshCommand
import com.jetbrains.toolbox.openssh.OpenSshFactory
import com.jetbrains.toolbox.openssh.OpenSshProcess
import com.jetbrains.toolbox.openssh.SshError
import com.jetbrains.toolbox.openssh.SshEvent
import com.jetbrains.toolbox.openssh.SshException
import com.jetbrains.toolbox.opensshAskpass.AskpassService
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.updateAndGet
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

internal class OpenSshConnection(
    private val devEnvironmentId: DevEnvironmentId,
    private val sshExecutable: StateFlow<String?>,
    private val sshConnectionInfo: SshConnectionInfo,
    private val askpassService: AskpassService,
    private val authenticationManager: SshAuthenticationManager,
    private val preprocessor: SshConnectionInfoPreprocessor,
    private val openSshFactory: OpenSshFactory,
    dialogManager: DialogManager,
    private val fileSystem: FileSystem,
    private val sshOutputDump: SshOutputDumpImpl?,
    private val scope: CoroutineScope,
) : SshConnection {
    /**
     * One listener instance of each kind serves every runner this connection creates, so sessions
     * are told apart by each run's context id, not by listener.
     */
    private val sshAddListener = SshAddListener(authenticationManager, dialogManager)
    private val sshListener = SshListener(authenticationManager)

    // no askpass environment when a custom askpass executable is configured
    private val environment = if (customAskpass()) emptyMap() else askpassService.environment
    /**
     * Holds the executable path together with the runner built for it. It is null until the first
     * command and is replaced when sshExecutable reports a different path, so a changed executable
     * takes effect on the next command.
     */
    private val runner = MutableStateFlow<Pair<String, OpenSsh>?>(null)

    /**
     * The flags go unchanged into OpenSshCommand.Execute, with redirectStderrToStdout becoming its
     * redirectStderr; the returned process is already started.
     */
    override suspend fun executeCommand(
        command: Array<String>,
        redirectStderrToStdout: Boolean,
        allocateDynamicProxy: Boolean,
        allocatePty: Boolean,
    ): SshProcess {
        val openSshCommand = OpenSshCommand.Execute(
            command = command.toList(),
            allocatePty = allocatePty,
            withDynamicProxy = allocateDynamicProxy,
            redirectStderr = redirectStderrToStdout,
        )
        return executeWithLogAndAuthentication(openSshCommand)
    }

    /**
     * Logs in and runs exit, then decides in this order: reported ssh failures, exit code 0 as
     * success, any other exit code, or a timeout.
     */
    override suspend fun validate(): List<SshValidationFailure> = withContext(Dispatchers.IO) {
        val process = try {
            executeWithLogAndAuthentication(OpenSshCommand.Execute(listOf("exit"), true, false, false))
        } catch (e: SshException) {
            // Only failures while creating the process are converted to ConnectionError here;
            // problems during the run reach this method through sshFailures.
            throw ConnectionError.fromSshException(e)
        }

        // Both streams are read in parallel with the wait below, so their text is ready for the
        // warning logs whatever the outcome.
        val stdoutResult = async { process.readStdout() }
        val stderrResult = async { process.readStderr() }

        // A null exit code means VALIDATION_TIMEOUT (30 seconds) ran out; the else branch reports
        // it as CONNECTION_TIMEOUT.
        val exitCode = process.awaitOrKill(VALIDATION_TIMEOUT)
        if (exitCode != null) {
            // Reported failures win over the exit code: exit code 255 with HOST_UNREACHABLE
            // reported returns [HOST_UNREACHABLE], and even exit code 0 with a reported failure
            // returns that failure.
            val sshFailures = process.sshFailures.value
            if (sshFailures.isNotEmpty()) {
                val stdout = stdoutResult.await()
                val stderr = stderrResult.await()
                Logger.warn("Connection validation failed.\nStdout: $stdout\nStderr: $stderr")
                return@withContext sshFailures.toList()
            } else if (exitCode == 0) {
                return@withContext emptyList()
            }

            // Reached only for a non-zero exit code with no reported failure, e.g. exit code 1
            // yields [NonZeroExitCode(1)].
            val stdout = stdoutResult.await()
            val stderr = stderrResult.await()
            Logger.warn("Connection validation failed.\nExit code: $exitCode\nStdout: $stdout\nStderr: $stderr")
            return@withContext listOf(SshValidationFailure.NonZeroExitCode(exitCode))
        } else {
            Logger.warn("Connection validation failed. Connection timeout")
            val stdout = stdoutResult.await()
            val stderr = stderrResult.await()
            Logger.warn("Connection validation failed.\nConnection timeout\nStdout: $stdout\nStderr: $stderr")
            return@withContext listOf(SshValidationFailure.SimpleValidationFailures.CONNECTION_TIMEOUT)
        }
    }

    /**
     * Builds a runner for one executable path. Its connection info is preprocessed with the
     * environment id, the askpass executable path and the askpass environment, which is empty with
     * custom askpass. The same sshListener and sshAddListener objects fill every listener list the
     * factory takes.
     */
    private fun createRunner(executable: String) = openSshFactory.create(
        executable,
        preprocessor.preprocess(
            devEnvironmentId.environmentId,
            sshConnectionInfo,
            askpassService.askpassExecutablePath,
            environment,
        ),
        listOf(sshListener),
        listOf(sshListener),
        listOf(sshAddListener),
        listOf(sshAddListener),
        listOf(sshAddListener),
    )

    /**
     * Throws SshExecutableMissing when no executable is known; otherwise returns a wrapped process
     * that has already been started.
     */
    private suspend fun executeWithLogAndAuthentication(command: OpenSshCommand): InternalSshProcess = withContext(Dispatchers.IO) {
        val currentExecutable = sshExecutable.value ?: throw ConnectionError.SshExecutableMissing

        // updateAndGet swaps the cached pair atomically. A first call, or a path that differs from
        // the cached one, builds a new runner; the same path keeps the cached runner.
        val currentRunner = runner.updateAndGet {
            when {
                it == null || it.first != currentExecutable -> currentExecutable to createRunner(currentExecutable)
                else -> it
            }
        }?.second as OpenSsh

        val process = try {
            currentRunner.createProcess(command).also { sshOutputDump?.dumpOutput(devEnvironmentId, it) }
        } catch (e: SshException) {
            // recreate the runner and retry once
            val newRunner = runner.updateAndGet {
                // Replaces the cached runner even though the path is unchanged; if the second
                // createProcess also throws, the SshException reaches the caller, where validate
                // turns it into ConnectionError.
                currentExecutable to createRunner(currentExecutable)
            }?.second as OpenSsh

            newRunner.createProcess(command)
        }
        // Start only after the process object exists and, on the first attempt, its output dump is
        // attached, and after the wrapper listens to its events (a late listener misses the errors).
        return@withContext InternalSshProcess(process).also { process.start() }
    }

    /**
     * Custom askpass is on exactly when the connection info names an askpass executable.
     */
    private fun customAskpass() = sshConnectionInfo.askpassExecutable != null

    /**
     * Opens an authentication session for each ssh run (keyed by its TB_ASKPASS_SESSION_ID) and closes it when ssh ends.
     */
    private inner class SshListener(private val authenticationManager: SshAuthenticationManager) : BeforeSshListener, AfterSshListener {
        /**
         * The session is keyed by the run's context id, the same id afterSsh uses to close it.
         */
        override suspend fun beforeSsh(sshContext: SshContext) {
            if (customAskpass()) return
            authenticationManager.createSession(sshContext.id, devEnvironmentId, sshConnectionInfo.shouldAskForPassword)
        }

        override suspend fun afterSsh(sshContext: SshContext) {
            if (customAskpass()) return
            authenticationManager.closeSession(sshContext.id)
        }
    }

    /**
     * Same for ssh-add runs, which first ask the user to confirm adding the key to the agent.
     */
    private inner class SshAddListener(
        private val authenticationManager: SshAuthenticationManager,
        private val dialogManager: DialogManager,
    ) : BeforeSshAddListener, AfterSshAddListener, OnAskpassRequestSshAddListener {
        /**
         * The session is opened before the confirmation dialog, so it also exists for a run the
         * user then declines.
         */
        override suspend fun beforeSshAdd(sshAddContext: SshAddContext) {
            if (customAskpass()) return
            authenticationManager.createSession(sshAddContext.id, devEnvironmentId, sshConnectionInfo.shouldAskForPassword)
            // Any dialog result other than true, null included, cancels the run.
            if (dialogManager.showSshAgentAdditionConfirmationDialog(sshAddContext.keyPath) != true) sshAddContext.cancel()
        }

        /**
         * Unlike the other callbacks, this one does not check customAskpass before calling the
         * authentication manager.
         */
        override suspend fun onAskpassRequest(context: SshAddContext) {
            authenticationManager.reportAskpassRequest(context.id)
        }

        /**
         * Closes the session first, then reacts to the result: a failure shows a dialog with the
         * key path and error message, and a user cancel is only logged.
         */
        override suspend fun afterSshAdd(context: SshAddContext, result: SshAddResult) {
            if (!customAskpass()) authenticationManager.closeSession(context.id)
            when (result) {
                SshAddResult.Success -> {}
                is SshAddResult.Failure -> dialogManager.showSshAddFailureDialog(context.keyPath, result.errorMessage)
                SshAddResult.CancelledByUser -> Logger.info("The addition of SSH key: '${context.keyPath}' was cancelled by the user")
            }
        }
    }

    /**
     * Wraps one OpenSshProcess. Input, output and kill pass straight through, while the two jobs
     * below add failure tracking and askpass log handling; both are launched in the shared scope
     * when the wrapper is built.
     */
    inner class InternalSshProcess(private val openSshProcess: OpenSshProcess) : SshProcess {
        /**
         * The set is concurrent because the error job adds to it while callers read it; additions
         * change the set in place rather than assigning a new value to the flow.
         */
        private val sshErrors = MutableStateFlow(ConcurrentHashMap.newKeySet<SshValidationFailure>())

        /**
         * The ssh errors the process reports, as validation failures; an agent conflict only counts beside another failure.
         * A failed authentication forgets the stored password and shows the error in the next prompt.
         */
        private val errorReadingJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Because the job starts undispatched, this collect is subscribed before the
            // constructor returns, which lets the caller start the process right afterwards.
            openSshProcess.events.collect {
                if (it == SshEvent.AuthenticationFailed && !customAskpass()) authenticationManager.reportError(openSshProcess.id, "Authentication failed")
                // Order matters for agent conflicts: a conflict reported first is dropped even if
                // other errors follow, while one arriving after, say, HOST_UNREACHABLE is kept. A
                // failure equal to one already held adds nothing.
                if (it is SshError && (it !is SshError.SshAgentConflict || sshErrors.value.isNotEmpty())) sshErrors.value.add(it.toValidationFailure())
            }
        }

        /**
         * Started with default dispatch, so the log file is created once the scope runs the job;
         * the finally block logs and deletes it even if waiting is cancelled.
         */
        private val eventReadingJob = scope.launch {
            // Each process gets its own log file named with a fresh random UUID; with custom
            // askpass none is created.
            val askpassLogFile = if (customAskpass()) null else createAskpassLogFile(devEnvironmentId, UUID.randomUUID().toString())
            try {
                openSshProcess.awaitFinished()
            } finally {
                askpassLogFile?.let { readLogFile(it) }
            }
        }

        override val isAlive: Boolean
            get() = !openSshProcess.isFinished

        /**
         * Joining the event jobs ensures the askpass log has been logged and removed, and the ssh
         * errors read, before the exit code is returned.
         */
        override suspend fun awaitFinished(): Int {
            val exitCode = openSshProcess.awaitFinished()
            eventReadingJob.join()
            errorReadingJob.join()
            return exitCode
        }

        override fun consumeInput(input: InputStream) {
            openSshProcess.consumeInput(input)
        }

        override fun consumeInput(array: ByteArray) {
            openSshProcess.consumeInput(array)
        }

        override fun closeInput() {
            openSshProcess.closeInput()
        }

        override suspend fun getOutput() = openSshProcess.getOutput()

        override suspend fun getErrorOutput() = openSshProcess.getErrorOutput()

        override fun kill(forcefully: Boolean) {
            openSshProcess.close(forcefully)
        }

        override val dynamicForwardingPort: Int?
            get() = openSshProcess.dynamicForwardingPort

        override val sshFailures: StateFlow<Set<SshValidationFailure>>
            get() = sshErrors
    }

    /**
     * Builds <cache>/askpass_log/<prefix><providerId>_<uuid><suffix> and creates the directory if
     * needed. It then opens a sink with append off only to create an empty file, truncating any
     * existing one.
     */
    private fun createAskpassLogFile(devEnvironmentId: DevEnvironmentId, sessionUuid: String): Path {
        val askpassLogDir = StandardPaths.toolboxCacheLocation.resolve(LOG_DIR_NAME)
        val askpassLogFile = askpassLogDir.resolve("$LOG_FILE_PREFIX${devEnvironmentId.providerId}_${sessionUuid}$LOG_FILE_SUFFIX")

        fileSystem.createDirectories(askpassLogDir)
        fileSystem.sink(askpassLogFile, false).buffer().use { /* only to create the file */ }

        return askpassLogFile
    }

    /**
     * Reads the whole file as UTF-8, logs it at debug level only when non-empty, and deletes it
     * once reading succeeded.
     */
    private fun readLogFile(askpassLogFile: Path) {
        val askpassLog = fileSystem.source(askpassLogFile).buffer().use {
            it.readString(Charsets.UTF_8)
        }
        if (askpassLog.isNotEmpty()) {
            Logger.debug("Askpass log:\n$askpassLog")
        }
        fileSystem.delete(askpassLogFile)
    }

    companion object {
        private const val LOG_DIR_NAME = "askpass_log"
        private const val LOG_FILE_KEY = "TB_ASKPASS_LOG"
        private const val LOG_FILE_PREFIX = "askpass_log_"
        private const val LOG_FILE_SUFFIX = "}"

        private val VALIDATION_TIMEOUT = 30.toDuration(DurationUnit.SECONDS)
    }
}

/**
 * Translates each ssh error into one validation failure and carries its fields along, mapping
 * AuthenticationError to WRONG_CREDENTIALS. The when has no else branch, so each SshError subtype
 * needs its own case here.
 */
private fun SshError.toValidationFailure(): SshValidationFailure = when (this) {
    SshError.HostUnreachable -> SshValidationFailure.SimpleValidationFailures.HOST_UNREACHABLE
    SshError.ConnectionTimeout -> SshValidationFailure.SimpleValidationFailures.CONNECTION_TIMEOUT
    SshError.ConnectionRefused -> SshValidationFailure.SimpleValidationFailures.CONNECTION_REFUSED
    SshError.AuthenticationError -> SshValidationFailure.SimpleValidationFailures.WRONG_CREDENTIALS
    SshError.ForwardingProhibited -> SshValidationFailure.SimpleValidationFailures.FORWARDING_PROHIBITED
    is SshError.UnresolvedHostname -> SshValidationFailure.UnresolvedHostname(hostname, reason)
    is SshError.TooWidePermissions -> SshValidationFailure.TooWidePermissions(keyPath)
    is SshError.InaccessibleFile -> SshValidationFailure.InaccessibleFile(type, path, reason)
    is SshError.UnknownError -> SshValidationFailure.UnknownSshValidationFailure(exitCode, stdout, stderr)
    is SshError.HostKeyVerificationFailed -> SshValidationFailure.HostKeyVerificationFailed(host)
    is SshError.SshAgentConflict -> SshValidationFailure.SshAgentConflict(identityAgentPath, sshAuthSock)
}
