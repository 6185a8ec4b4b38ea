/*
 * Starts external processes without waiting for them to finish, and refuses to run on the main
 * thread. The first overload builds a ProcessBuilder from the user environment, the command, the
 * working directory and the output redirection. It then starts the process, attaches reader
 * threads for any line-by-line handler, closes the child's input and returns the Process. The
 * second overload sends elevated launches to Win32Integration; otherwise it calls the first
 * overload and converts the result to a ProcessHandle.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.interop.Win32Integration
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import org.tinylog.kotlin.Logger

object ProcessesRunnerFork {
  /**
   * Shared across threads; each started process takes the next value, so reader thread names stay
   * distinct even when the same executable runs several times.
   */
  private val processCounter = AtomicLong(42)

  fun forkProcessNoWait(path: File,
                        arguments: List<String>,
                        workingDir: File?,
                        additionalEnvironment: Map<String, String>,
                        onOutput: ProcessOutputHandler,
                        onError: ProcessOutputHandler): Process? {
    assertNotMainThread()

    Logger.info("Executing '$path' with $arguments")

    val builder = ProcessBuilder()
    ProcessRunnerEnvironment.prepareUserEnvironment(builder, OS.type, additionalEnvironment)
    builder.command(path.path, *arguments.toTypedArray())
    builder.directory(workingDir)

    ProcessesRunnerUtil.setUpIORedirection(builder, onOutput, onError)

    val process = try {
      builder.start()
    } catch (t: Throwable) {
      Logger.error(t, "Failed to start process $path with $arguments. ${t.message}")
      errorResult("Creating process failed")
    }

    val processName = "[${path.name}]-${processCounter.andIncrement}"
    val charset = com.jetbrains.toolbox.OS.systemCharset

    // Only ReadLineByLine handlers need a reader thread, because Discard and RedirectToFile are
    // served entirely by the redirection set up above.
    if (onOutput is ProcessOutputHandler.ReadLineByLine) {
      ProcessesRunnerUtil.readThread(charset, processName, "stdout", process, Process::getInputStream, ProcessesRunnerUtil.safeHandler(processName, onOutput::read))
    }
    if (onError is ProcessOutputHandler.ReadLineByLine) {
      ProcessesRunnerUtil.readThread(charset, processName, "stderr", process, Process::getErrorStream, ProcessesRunnerUtil.safeHandler(processName, onError::read))
    }
    // Standard input is piped by setUpIORedirection, so closing it here lets the child see end of
    // input instead of waiting for data.
    process.outputStream.close()
    Logger.info("Process '$path' with $arguments successfully started with PID: ${process.pid()}")

    return process
  }

  fun forkProcessNoWait(path: File,
                        arguments: List<String>,
                        workingDir: File?,
                        additionalEnvironment: Map<String, String>,
                        runAs: RunAsMode,
                        onOutput: ProcessOutputHandler,
                        onError: ProcessOutputHandler): ProcessHandle? {
    assertNotMainThread()

    // Elevated launches are accepted only on Windows and only with Discard for both streams, and
    // additionalEnvironment is not passed on to them.
    if (runAs == RunAsMode.RunAsAdministrator) {
      if (!OS.isWindows()) {
        errorResult("Run As Administrator is not supported on non-Windows OS")
      }

      if (onOutput !is ProcessOutputHandler.Discard || onError !is ProcessOutputHandler.Discard) {
        errorResult("Applying process output handlers for processes run as administrator is not supported")
      }

      Logger.debug("Running under elevation $path $arguments in $workingDir")

      // A null working directory falls back to the executable's own folder.
      return Win32Integration.runProcessElevated(path, arguments, workingDir ?: path.parentFile)
    }

    val process = forkProcessNoWait(path, arguments, workingDir, additionalEnvironment, onOutput, onError)
    return process?.toHandle()
  }
}
