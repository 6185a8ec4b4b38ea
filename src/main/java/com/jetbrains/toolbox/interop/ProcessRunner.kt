/*
 * Offers three ways to run a child: block until it exits (with an optional timeout), fork it and
 * get a handle back, or run it in a suspending call. Two more calls wait on a known pid or react
 * when it ends, and one scans for processes by path. The shorter overloads fill in defaults and
 * delegate to the full ones.
 */
package com.jetbrains.toolbox.interop

import java.io.File
import kotlin.time.Duration
import okio.Path

/**
 * Runs and watches child processes; [Processes] is the implementation bound in Koin.
 */
interface ProcessRunner {
    /**
     * Both output handlers are required here. The default infinite timeout waits for exit however
     * long it takes.
     */
    fun executeProcessAndWait(
        executable: File,
        arguments: List<String>,
        currentDir: File?,
        stdOut: ProcessOutputHandler,
        stdErr: ProcessOutputHandler,
        additionalEnvironment: Map<String, String> = emptyMap(),
        timeout: Duration = Duration.INFINITE
    )

    /**
     * This overload takes no output handlers.
     */
    fun executeProcessAndWait(
        executable: File,
        arguments: List<String>,
        currentDir: File? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
        timeout: Duration = Duration.INFINITE
    )

    /**
     * By default the child runs as the user and both of its output streams are discarded.
     */
    fun forkProcessNoWait(
        executable: File,
        arguments: List<String>,
        currentDir: File? = null,
        environment: Map<String, String> = emptyMap(),
        runAs: RunAsMode = RunAsMode.RunAsUser,
        dataOutputHandler: ProcessOutputHandler = ProcessOutputHandler.Discard,
        errorOutputHandler: ProcessOutputHandler = ProcessOutputHandler.Discard
    ): ProcessHandle?

    fun forkProcessNoWait(executable: File, arguments: List<String>): ProcessHandle? =
        forkProcessNoWait(executable, arguments, null as File?)

    /**
     * Converts the okio Path to a File and goes through the two-argument File overload. That
     * overload's `null as File?` selects the full overload, so all of its other defaults apply.
     */
    fun forkProcessNoWait(executable: Path, arguments: List<String>): ProcessHandle? =
        forkProcessNoWait(executable.toFile(), arguments)

    /**
     * Takes an okio Path, unlike the File-based calls, and discards both outputs unless handlers
     * are given.
     */
    suspend fun runProcessCancellable(
        path: Path,
        arguments: List<String>,
        onOutput: ProcessOutputHandler = ProcessOutputHandler.Discard,
        onError: ProcessOutputHandler = ProcessOutputHandler.Discard
    )

    /**
     * With killOnTimeout left at true, the process is also ended when the timeout elapses.
     */
    fun waitForPid(pid: Long, timeout: Duration, killOnTimeout: Boolean = true)

    /**
     * Unwraps the Pid to its raw long and delegates.
     */
    fun waitForPid(pid: Pid, timeout: Duration, killOnTimeout: Boolean = true) = waitForPid(pid.pid, timeout, killOnTimeout)

    fun scanForProcessesFromPath(paths: List<String>): Boolean

    fun onProcessTermination(pid: Long, block: () -> Unit): Boolean
}
