/*
 * Checks whether SSH keys are loaded in ssh-agent, and adds them, by running the OpenSSH
 * command-line tools as child processes. isInAgent compares a key's fingerprint from ssh-keygen -l
 * with the fingerprints listed by ssh-add -l. That list is fetched lazily, once per instance.
 * addToAgent runs ssh-add with the caller's environment laid over the initial one and reads its
 * stderr while it runs, so askpass prompts reach the listeners. It returns success, or a failure
 * holding the exit code and stderr, and failures are logged with command, exit code and output.
 */
package com.jetbrains.toolbox.openssh

import com.jetbrains.toolbox.common.io.InputStreamRepeatableFlow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * SSH agent interface that uses the command-line tool
 */
class CliSshAgentInterface(
  private val initialEnvironment: Map<String, String>,
  private val onAskpassRequestListeners: List<OnAskpassRequestSshAddListener>,
  private val scope: CoroutineScope,
) : SshAgentInterface {

  /**
   * Starts on the first await, and its result is reused by every later isInAgent call on this
   * instance.
   */
  private val fingerprints = scope.async(Dispatchers.IO, start = CoroutineStart.LAZY) {
    tryGetFingerprintsInAgent()
  }

  private suspend fun tryGetFingerprint(keyPath: Path): String? {
    try {
      val process = ProcessBuilder("ssh-keygen", "-l", "-f", keyPath.toString()).start()

      process.onExit().await()
      val stdout = String(process.inputStream.readAllBytes())

      if (process.exitValue() == 0) {
        // Keeps the first two space-separated fields, e.g. "256 SHA256:abc user@host (ED25519)"
        // becomes "256 SHA256:abc". This matches the form built from ssh-add -l lines, so the two
        // can be compared directly.
        return stdout.split(" ").take(2).joinToString(" ")
      }

      val stderr = String(process.errorStream.readAllBytes())
      logProcessError(
        "Couldn't check if the key '$keyPath' is in ssh-agent, will be added again",
        arrayOf("ssh-keygen", "-l", "-f", keyPath.toString()),
        process.exitValue(), stdout, stderr)
    } catch (ce: CancellationException) {
      // Rethrown so that coroutine cancellation is not swallowed by the catch-all below.
      throw ce
    } catch (t: Throwable) {
      // Do nothing
    }

    // Reached on a nonzero exit or any exception, and isInAgent then treats the key as absent.
    return null
  }

  private suspend fun tryGetFingerprintsInAgent(): List<String> {
    try {
      val processBuilder = ProcessBuilder("ssh-add", "-l")
      // An empty map means only initialEnvironment is applied over the inherited environment.
      processBuilder.setEnv(mapOf())
      val process = processBuilder.start()

      process.onExit().await()

      // Each line is trimmed and cut to its first two fields, and blank results are dropped. On
      // any error the empty list below means no key counts as present.
      return process.inputReader(Charsets.UTF_8).lines()
        .map { it.trim().split(" ").take(2).joinToString(" ") }
        .filter { it.isNotBlank() }
        .toList()

    } catch (ce: CancellationException) {
      throw ce
    } catch (t: Throwable) {
      // Do nothing
    }

    return emptyList()
  }

  override suspend fun isInAgent(keyPath: Path): Boolean {
    val keyFingerprint = tryGetFingerprint(keyPath)
    // Short-circuits, so the agent list is not fetched when the key's own fingerprint could not be
    // read.
    val isAdded = keyFingerprint != null && fingerprints.await().contains(keyFingerprint)
    if (isAdded) {
      Logger.info("Key $keyPath is already in ssh-agent")
      return true
    } else {
      Logger.info("Key $keyPath is not in ssh-agent")
      return false
    }
  }

  override suspend fun addToAgent(context: SshAddContext, keyPath: Path): SshAddResult = withContext(Dispatchers.IO) {
    val commandToLog = arrayOf("ssh-add", "-vv", keyPath.toString())
    val processBuilder =  ProcessBuilder(*commandToLog)
    processBuilder.setEnv(context.environment)
    val addToAgentProcess = processBuilder.start()
    val errorFlow = InputStreamRepeatableFlow("ssh-add pid ${addToAgentProcess.pid()}", addToAgentProcess.errorStream)
    // Stderr is collected concurrently while the process runs, so each askpass prompt triggers the
    // listeners as it appears rather than after exit.
    val stderrData = scope.async {
      val stringBuilder = StringBuilder()
      errorFlow.flow.collect {
        stringBuilder.append(it).append('\n')
        if (AbstractOpenSshProcess.ASKPASS_REQUESTED.containsMatchIn(it)) {
          onAskpassRequestListeners.forEach { it.onAskpassRequest(context) }
        }
      }
      stringBuilder.toString()
    }

    // On success stderrData is never awaited.
    addToAgentProcess.onExit().await()
    when (addToAgentProcess.exitValue()) {
      0 -> {
        Logger.info("Successfully added identity key to agent")
        return@withContext SshAddResult.Success
      }
      else -> {
        // Read failures become "(no data: ...)" text, so a Failure is still logged and returned.
        val stdoutData =
          try {
            String(addToAgentProcess.inputStream.readAllBytes())
          } catch (ce: CancellationException) {
            throw ce
          } catch (t: Throwable) {
            "(no data: $t)"
          }

        val stderrString =
          try {
            stderrData.await()
          } catch (ce: CancellationException) {
            throw ce
          } catch (t: Throwable) {
            "(no data: $t)"
          }

        logProcessError("Failed to add key $keyPath to ssh-agent", commandToLog,
                        addToAgentProcess.exitValue(), stdoutData, stderrString)
        return@withContext SshAddResult.Failure(addToAgentProcess.exitValue(), stderrString)
      }
    }
  }

  internal fun ProcessBuilder.setEnv(environment: Map<String, String>) {
    // The second putAll wins, so keys in the given environment override the same keys from
    // initialEnvironment.
    this.environment().putAll(initialEnvironment) // default
    this.environment().putAll(environment)
  }

  private fun logProcessError(prefix: String, command: Array<String>, exitCode: Int, stdout: String, stderr: String) {
    // trimMargin strips each line up to and including its leading '|'.
    Logger.warn("""
        |$prefix
        |Command ${command.joinToString(" ", "'", "'")} failed with exit code $exitCode
        |Stdout: $stdout
        |Stderr: $stderr
      """.trimMargin()
    )
  }
}
