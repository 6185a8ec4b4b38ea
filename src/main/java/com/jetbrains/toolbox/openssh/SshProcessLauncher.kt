/*
 * Builds an SSH command line and wraps it in a process object matching the command kind. When
 * dynamic proxying is requested, a free loopback port is reserved first. Before-listeners run with
 * a fresh session id to fill the environment. A background coroutine waits for the process to
 * finish, releases the port and calls the after-listeners.
 */
package com.jetbrains.toolbox.openssh

import com.jetbrains.toolbox.common.AvailablePortFinder
import java.net.InetAddress
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Prepares environment variables and creates process to be launched with `ProcessBuilder`
 */
internal class SshProcessLauncher(
  private val runner: OpenSshAskpassRunner,
  private val command: OpenSshCommand
) {
  suspend fun createProcess(): AbstractOpenSshProcess {
    // A port is reserved only for Execute commands with withDynamicProxy, searched between 8000
    // and 65535. Otherwise it is null, so every later release call is skipped.
    var dynamicForwardingPort = if (command is OpenSshCommand.Execute && command.withDynamicProxy) {
      AvailablePortFinder.getNextAvailable(InetAddress.getLoopbackAddress(), 8000, 65535)
    }
    else null

    val cmd = runner.constructCommand(command, dynamicForwardingPort?.port)

    Logger.info("Executing command ${cmd.joinToString(separator = " ")}")

    val ctx = object : SshContext {
      override val id = UUID.randomUUID().toString()
      override val environment = mutableMapOf("TB_ASKPASS_SESSION_ID" to id)
    }

    // Listeners run before setEnv, so entries they add to ctx.environment reach the process.
    runner.beforeSshListeners.forEach { it.beforeSsh(ctx) }

    val processBuilder = ProcessBuilder()
      .redirectErrorStream(command.redirectStderr)
      .command(*cmd)
    runner.setEnv(processBuilder, ctx.environment)

    val p = try {
      // Only Execute and ForwardLocalPort wait for the agent-conflict check.
      when (command) {
      is OpenSshCommand.Execute -> {
        val sshAgentConflict = runner.sshAgentConflict.await()
        OpenSshExecProcessImpl(
          id = ctx.id,
          command = cmd,
          process = processBuilder,
          sshAgentConflict = sshAgentConflict,
          dynamicForwardingPort = dynamicForwardingPort?.port,
          scope = runner.scope
        )
      }
      is OpenSshCommand.ForwardLocalPort -> {
        val sshAgentConflict = runner.sshAgentConflict.await()
        OpenSshLocalForwardingProcessImpl(
          id = ctx.id,
          command = cmd,
          process = processBuilder,
          sshAgentConflict = sshAgentConflict,
          scope = runner.scope
        )
      }
      is OpenSshCommand.DumpConfig -> OpenSshDumpConfigProcessImpl(
        id = ctx.id,
        command = cmd,
        process = processBuilder,
        scope = runner.scope
      )
      }
    } catch (e: Throwable) {
      // The cleanup coroutine is not launched on this path, so the port is released here.
      dynamicForwardingPort?.release()
      throw e
    }

    runner.scope.launch(Dispatchers.IO) {
      // runCatching lets the port release and after-listeners run even when waiting fails; the
      // error is rethrown afterwards.
      val error = runCatching { p.awaitFinished() }.exceptionOrNull()
      dynamicForwardingPort?.release()
      runner.afterSshListeners.forEach { it.afterSsh(ctx) }
      error?.let {
        throw it
      }
    }

    return p
  }
}
