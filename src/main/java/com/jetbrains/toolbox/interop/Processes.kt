/*
 * Implements the process runner by handing blocking runs to ProcessesRunnerBlocking and forks to
 * ProcessesRunnerFork, adding overloads that fill in defaults or convert okio paths.
 * runProcessCancellable forks a process and suspends until the exit future of its handle
 * completes. waitForPid and onProcessTermination work on processes by PID through ProcessHandle.
 * scanForProcessesFromPath runs ps and checks its output for the given path fragments. The object
 * keeps no state between calls; grepCommandOutput's match lives only in a local captured by the
 * line handler.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerBlocking
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerFork
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.suspendCancellableCoroutine
import okio.Path
import org.tinylog.kotlin.Logger
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Exposed utility methods
 */
object Processes : ProcessRunner {
    /**
     * Both blocking overloads pass an empty input array, so the child is given no input bytes.
     */
    override fun executeProcessAndWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        handleOut: ProcessOutputHandler,
        handleErr: ProcessOutputHandler,
        additionalEnvironment: Map<String, String>,
        timeout: Duration
    ) = ProcessesRunnerBlocking.executeProcessWithInputAndWait(
        path = path,
        arguments = arguments,
        workingDir = workingDir,
        input = ByteArray(0),
        additionalEnvironment = additionalEnvironment,
        timeout = timeout,
        onOutput = handleOut,
        onError = handleErr
    )

    /**
     * Leaves onOutput and onError unset, so ProcessesRunnerBlocking's defaults for them apply.
     */
    override fun executeProcessAndWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        additionalEnvironment: Map<String, String>,
        timeout: Duration
    ) = ProcessesRunnerBlocking.executeProcessWithInputAndWait(
        path = path,
        arguments = arguments,
        workingDir = workingDir,
        input = ByteArray(0),
        additionalEnvironment = additionalEnvironment,
        timeout = timeout
    )

    /**
     * Renames runAsMode to runAs and passes the nullable handle from the fork runner through
     * unchanged.
     */
    override fun forkProcessNoWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        additionalEnvironment: Map<String, String>,
        runAsMode: RunAsMode,
        onOutput: ProcessOutputHandler,
        onError: ProcessOutputHandler
    ): ProcessHandle? = ProcessesRunnerFork.forkProcessNoWait(
        path = path,
        arguments = arguments,
        workingDir = workingDir,
        additionalEnvironment = additionalEnvironment,
        runAs = runAsMode,
        onOutput = onOutput,
        onError = onError
    )

    /**
     * Variant of [forkProcessNoWait] that takes the working directory as an okio [Path].
     */
    fun forkProcessNoWait(
        path: File,
        arguments: List<String>,
        workingDir: Path?,
        additionalEnvironment: Map<String, String> = emptyMap(),
        runAs: RunAsMode = RunAsMode.RunAsUser,
        onOutput: ProcessOutputHandler = ProcessOutputHandler.Discard,
        onError: ProcessOutputHandler = ProcessOutputHandler.Discard
    ): ProcessHandle? = forkProcessNoWait(
        path,
        arguments,
        workingDir?.toFile(),
        additionalEnvironment,
        runAs,
        onOutput,
        onError
    )

    /**
     * Suspending version of [forkProcessNoWait] that awaits for process exit and suspends
     * the coroutine context while waiting.
     *
     * @throws ResultException if process return non-zero exit code
     * @see forkProcessNoWait
     */
    override suspend fun runProcessCancellable(
        path: Path,
        arguments: List<String>,
        onOutput: ProcessOutputHandler,
        onError: ProcessOutputHandler
    ) {
        // Runs with no working directory and no extra environment; a null result makes the
        // function return normally, as if the process had succeeded.
        val process = ProcessesRunnerFork.forkProcessNoWait(
            path = path.toFile(),
            arguments = arguments,
            workingDir = null,
            additionalEnvironment = emptyMap(),
            onOutput = onOutput,
            onError = onError
        ) ?: return

        // A missing handle also returns normally, without waiting.
        val handle = process.toHandle() ?: return

        suspendCancellableCoroutine { cont ->
            val onExit = handle.onExit()
            if (onExit == null) {
                cont.resumeWithException(IllegalStateException("onExit is null"))
            } else {
                // The callback runs only after the process has exited, so exitValue can be read;
                // for example, exit code 3 resumes with ResultException("Process exit code: 3"),
                // while 0 resumes with Unit.
                onExit.thenRun {
                    val exitValue = process.exitValue()

                    if (exitValue != 0) {
                        val exception = ResultException("Process exit code: $exitValue")
                        cont.resumeWithException(exception)
                    } else {
                        cont.resume(Unit)
                    }
                }

                // On coroutine cancellation, a process that is still alive is killed, and the exit
                // future is cancelled so that the thenRun callback does not resume a coroutine
                // that was already cancelled.
                cont.invokeOnCancellation {
                    if (handle.isAlive) {
                        handle.destroyForcibly()
                    }
                    onExit.cancel(true)
                }
            }
        }
    }

    /**
     * Blocks the calling thread, so it must not run on the main thread; by default it throws on
     * timeout or on a failed wait, while killOnTimeout kills the process instead.
     */
    override fun waitForPid(pid: Long, timeout: Duration, killOnTimeout: Boolean) {
        assertNotMainThread()

        // A PID that can't be opened is treated as an exited process rather than as an error.
        val process = ProcessHandle.of(pid).orElse(null)

        if (process == null) {
            Logger.debug("Unable to open process ${Pid(pid)}, assuming it's already finished")
            return
        }

        if (!process.isAlive) {
            Logger.debug("Process ${Pid(pid)} is not alive")
            return
        }

        try {
            // The Duration is converted to whole milliseconds, so a 2.5 s timeout waits 2500 ms.
            process.onExit().get(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
            Logger.debug("Process ${Pid(pid)} was finished")
        } catch (e: TimeoutException) {
            Logger.debug("Timeout waiting for process ${Pid(pid)} to finish in $timeout")
            if (killOnTimeout) {
                Logger.debug("Killing process ${Pid(pid)}")
                // The handle is looked up again, and join waits until the forced kill has taken
                // effect before the PID is checked once more.
                ProcessHandle.of(pid).ifPresent {
                    it.destroyForcibly()
                    it.onExit().join()
                }
                // The second check has killOnTimeout off, so a process that survives the kill for
                // 10 ms causes an error instead of endless recursion.
                waitForPid(pid, 10.milliseconds, false)
            } else {
                error("Timeout waiting for process PID=$pid to finish")
            }
        } catch (t: ExecutionException) {
            val msg = "Unexpected exception waiting for ${Pid(pid)} to complete. $t"
            Logger.debug(t, msg)
            error(msg)
        }
    }

    @Suppress("LocalVariableName")
    private fun grepCommandOutput(
        command: File,
        args: List<String>,
        strings: List<String>,
    ): String? {
        // Only the first match is kept; once _result is set, later lines are ignored even if they
        // match.
        var _result: String? = null

        // One handler serves both stdout and stderr, so a match in either stream counts.
        val check: ProcessOutputHandler.ReadLineByLine = logOutput { str ->
            if (_result == null) {
                _result = strings.firstOrNull { str.contains(it) }
            }
        }

        // Runs in /bin with the default environment and timeout of executeProcessAndWait, and
        // waits until ps finishes.
        executeProcessAndWait(
            path = command,
            arguments = args,
            workingDir = File("/bin"),
            handleOut = check,
            handleErr = check
        )

        return _result
    }

    override fun scanForProcessesFromPath(paths: List<String>): Boolean {
        assertNotMainThread()
        if (!OS.isMac()) {
            return false // not supported
        }

        Logger.debug("Looking for: $paths")

        val command = File("/bin/ps")
        // The options axwww list every process with unlimited line width, so long command paths
        // are not cut off; each line holds a PID and its full command.
        val grepResult = grepCommandOutput(command, listOf("axwww", "-o", "pid,command"), paths)

        // Returns true when any ps line contains any of the given path strings as a substring.
        if (grepResult != null) {
            Logger.info("Detected running process $grepResult")
            return true
        }

        return false
    }

    override fun onProcessTermination(pid: Long, block: () -> Unit): Boolean {
        // Returns false if the PID can't be opened; otherwise block runs asynchronously once the
        // process exits, and right away if it has already exited.
        val toHandle = ProcessHandle.of(pid).orElse(null) ?: return false

        toHandle.onExit().thenRun(block)

        return true
    }
}
