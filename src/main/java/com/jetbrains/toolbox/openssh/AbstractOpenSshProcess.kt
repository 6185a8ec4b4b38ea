/*
 * Runs an OpenSSH command as a child process and turns the lines it writes to stderr into a stream
 * of typed SSH events and errors. Subclasses call startProcess, which starts the process,
 * publishes it, wraps its stdout and stderr, and launches a coroutine that reads stderr. That
 * coroutine matches each line against known patterns and emits to a shared flow with a replay of
 * one, ending with an End marker. The input, output and lifecycle methods all act on the process
 * held in a state flow, so they either throw or suspend until it has started.
 */
package com.jetbrains.toolbox.openssh

import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.common.io.InputStreamRepeatableFlow
import java.io.InputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

abstract class AbstractOpenSshProcess(
    private val processBuilder: ProcessBuilder,
    private val sshAgentConflict: SshError.SshAgentConflict?,
    private val scope: CoroutineScope,
) : OpenSshProcess {

    /**
     * Null until startProcess runs; awaitFinished suspends here until a process appears.
     */
    private val process = MutableStateFlow<Process?>(null)
    /**
     * Completed in startProcess, so getOutput and getErrorOutput suspend until the process exists.
     */
    private val stdout = CompletableDeferred<InputStreamRepeatableFlow>()
    private val stderr = CompletableDeferred<InputStreamRepeatableFlow>()
    /**
     * A replay of one lets a late collector still receive the final End element, so its events
     * flow completes.
     */
    private val eventSharedFlow = MutableSharedFlow<EventElement>(replay = 1)
    /**
     * Holds the host from the latest "Authenticating to" line and is cleared on "Authenticated
     * to"; findError reads it to name the host in a key verification failure.
     */
    private val currenAuthHost = MutableStateFlow<String?>(null)

    /**
     * The process is published and both streams are wrapped before eventsJob starts, because that
     * job awaits stderr through getErrorOutput.
     */
    protected fun startProcess() = synchronized(this) {
        val process = processBuilder.start()
        this.process.value = process
        stdout.complete(InputStreamRepeatableFlow("${process.pid()} stdout", process.inputStream))
        stderr.complete(InputStreamRepeatableFlow("${process.pid()} stderr", process.errorStream))
        eventsJob(scope)
    }

    /**
     * Also true before the process starts: a null process gives false, and its negation is true.
     */
    override val isFinished: Boolean get() = !(process.value?.isAlive ?: false)

    override suspend fun awaitFinished(): Int = process.firstNotNull().onExit().await().exitValue()

    /**
     * Copies all of the stream into the process stdin and flushes; it throws if startProcess has
     * not run.
     */
    override fun consumeInput(input: InputStream) {
        val inputStream = process.value?.outputStream
            ?: throw IllegalStateException("Cannot write input because process is not yet started")
        input.transferTo(inputStream)
        inputStream.flush()
    }

    override fun consumeInput(array: ByteArray) {
        val inputStream = process.value?.outputStream
            ?: throw IllegalStateException("Cannot write input because process is not yet started")
        inputStream.write(array)
        inputStream.flush()
    }

    override fun closeInput() {
        process.value?.outputStream?.close()
            ?: throw IllegalStateException("Cannot close input because process is not yet started")
    }

    override suspend fun getOutput(): Flow<String> = stdout.await().flow

    override suspend fun getErrorOutput(): Flow<String> = stderr.await().flow

    /**
     * A forceful close uses destroyForcibly on the process handle; otherwise it asks for a normal
     * termination.
     */
    override fun close(forcefully: Boolean) {
        if (forcefully) {
            process.value?.toHandle()?.destroyForcibly()
        } else {
            process.value?.toHandle()?.destroy()
        }
    }

    /**
     * Stops at End, so every element that reaches the cast is a Next.
     */
    override val events: Flow<SshEvent> get() = eventSharedFlow
        .takeWhile { it != EventElement.End }
        .map { (it as EventElement.Next).event }

    override val dynamicForwardingPort: Int? get() = null

    /**
     * The checks run in order and the first match wins. For example, "Authenticating to host:22 as
     * 'user'" emits AuthenticationStarted("host:22", "user") and stores "host:22" as the current
     * host. A line that matches none of these checks goes to findError.
     */
    private fun eventsJob(scope: CoroutineScope) {
        scope.launch {
            try {
                getErrorOutput().collect { line ->
                    if (AUTHENTICATION_FAILED.containsMatchIn(line)) {
                        eventSharedFlow.emit(EventElement.Next(SshEvent.AuthenticationFailed))
                        return@collect
                    }

                    if (line.contains("Authenticated to")) {
                        eventSharedFlow.emit(EventElement.Next(SshEvent.AuthenticationFinished))
                        currenAuthHost.value = null
                        return@collect
                    }

                    if (ASKPASS_REQUESTED.containsMatchIn(line)) {
                        eventSharedFlow.emit(EventElement.Next(SshEvent.AskpassRequested))
                        return@collect
                    }

                    if (line.contains("open failed: administratively prohibited")) {
                        eventSharedFlow.emit(EventElement.Next(SshError.ForwardingProhibited))
                        return@collect
                    }

                    if (CONNECTION_TIMED_OUT.containsMatchIn(line)) {
                        eventSharedFlow.emit(EventElement.Next(SshError.ConnectionTimeout))
                        return@collect
                    }

                    val match = AUTH_START_REGEX.find(line)
                    if (match != null) {
                        eventSharedFlow.emit(
                            EventElement.Next(
                                SshEvent.AuthenticationStarted(match.groupValues[1], match.groupValues[2])
                            )
                        )
                        currenAuthHost.value = match.groupValues[1]
                        return@collect
                    }

                    findError(line)?.let {
                        eventSharedFlow.emit(EventElement.Next(it))
                    }
                }
            } finally {
                // The finally block runs whether stderr ends normally or the collection throws. So
                // any agent conflict is reported, and End always closes the stream.
                sshAgentConflict?.let { eventSharedFlow.emit(EventElement.Next(it)) }
                eventSharedFlow.emit(EventElement.End)
            }
        }
    }


    /**
     * Every pattern is tested against the line, and firstOrNull keeps the earliest non-null entry,
     * so list order sets priority. For example, "Could not resolve hostname foo: Name or service
     * not known" gives UnresolvedHostname("foo", "Name or service not known").
     */
    internal fun findError(line: String): SshError? = listOfNotNull(
        Regex("Could not resolve hostname (.*): (.*)").find(line)?.let {
            SshError.UnresolvedHostname(it.groupValues[1], it.groupValues[2])
        },
        if (line.contains("Too many authentication failures")) SshError.AuthenticationError else null,
        if (line.contains("Network is unreachable")) SshError.HostUnreachable else null,
        if (line.contains("Connection refused")) SshError.ConnectionRefused else null,
        if (Regex("(Connection closed by remote host|Connection to (.*) closed by remote host|Connection reset by peer)").containsMatchIn(line)) SshError.ConnectionRefused else null,
        Regex("Load key \"(.*)\": bad permissions").find(line)?.let {
            SshError.TooWidePermissions(it.groupValues[1])
        },
        if (line.contains("debug1: No more authentication methods to try.")) SshError.AuthenticationError else null,
        Regex("Identity file (.*) not accessible: (.*)").find(line)?.let {
            SshError.InaccessibleFile("key", it.groupValues[1], it.groupValues[2])
        },
        Regex("no such identity: (.*): (.*)").find(line)?.let {
            SshError.InaccessibleFile("key", it.groupValues[1], it.groupValues[2])
        },
        Regex("Can't open user config file (.*): (.*)").find(line)?.let {
            SshError.InaccessibleFile("config", it.groupValues[1], it.groupValues[2])
        },
        Regex("Host key verification failed").find(line)?.let {
            // With no authentication in progress, the host becomes the literal text "null" and a
            // warning is logged.
            val host = currenAuthHost.value ?: "null".also {
                Logger.warn("Got Host key verification failed error but there's no authentication session present")
            }

            SshError.HostKeyVerificationFailed(host)
        }
    ).firstOrNull()

    /**
     * Wraps events so that the end of stderr can travel through the same shared flow as the
     * events.
     */
    private sealed interface EventElement {
        data class Next(val event: SshEvent) : EventElement
        data object End : EventElement
    }

    companion object {
        /**
         * These patterns are shared across instances and checked in eventsJob before findError.
         */
        internal val AUTHENTICATION_FAILED =
            Regex("Permission denied|bad passphrase given, try again")
        internal val AUTH_START_REGEX = Regex("Authenticating to (.*) as '(.*)'")
        val ASKPASS_REQUESTED =
            Regex("read_passphrase: requested to askpass|read_passphrase: can't open /dev/tty")
        internal val CONNECTION_TIMED_OUT =
            Regex("ssh: connect to host (.*): Connection timed out")
    }
}
