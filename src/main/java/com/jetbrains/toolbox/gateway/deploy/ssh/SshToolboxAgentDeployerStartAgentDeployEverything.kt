/*
 * Reads the deploy process output line by line until the agent reports its connection details,
 * reacting to each marker line on the way. Lines are cleaned with stripEscapeSequences.
 * Structured-log and ~ERROR lines are only logged, ~EXIT-CODE and ~MAIN_INSTANCE_PID values go
 * into shared atomics, and bootstrap and download requests run in child coroutines on the IO
 * dispatcher. When output ends, the function returns the parsed details, throws a requested
 * redeploy, rejects PowerShell 7, or maps the failure to an error.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.agent.ConnectionDetails
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.common.logging.StructuredLogging
import com.jetbrains.toolbox.gateway.error.DeployError
import com.jetbrains.toolbox.gateway.ssh.SshConnection
import com.jetbrains.toolbox.gateway.ssh.SshProcess
import com.jetbrains.toolbox.gateway.ssh.awaitOrKill
import com.jetbrains.toolbox.gateway.states.AgentState
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

/**
 * Children launched for bootstrap and download steps belong to this coroutineScope, so the
 * function does not return until they finish.
 */
internal suspend fun SshToolboxAgentDeployer.deployEverything(
  command: SshProcess,
  shouldRedeployMessage: AtomicReference<String?>,
  connectionDetails: Ref.ObjectRef<ConnectionDetails?>,
  mayBePowershellCore: Ref.BooleanRef,
  exitCode: AtomicInteger,
  isWindowsHost: AtomicBoolean,
  variablesToSet: Map<String, String>,
  environmentId: String,
  mainInstancePid: AtomicLong,
  interactive: Boolean,
  possibleUrlsToDownload: Map<String, String>,
  agentState: MutableStateFlow<AgentState>,
  descriptionState: MutableStateFlow<EnvironmentDescription>,
  sshConnection: SshConnection,
): ConnectionDetails = coroutineScope {

  // Collection stops at the first line for which the lambda returns true, which happens only for a
  // parsable ~RESULT line; otherwise it reads until output ends.
  command.getOutput().firstOrNull { rawLine ->
    val line = stripEscapeSequences(rawLine)

    // An ESC that survives cleaning aborts the deploy with the text and its hex bytes.
    if (line.isNotEmpty() && line.startsWith("\u001b")) {
      val hex = line.toByteArray(Charsets.UTF_8).joinToString("") { "%02x".format(it) }

      error("Escape sequences were supposed to be stripped, but line still starts with '1b'. Text=$line. Hex=$hex")
    }
    // This PowerShell parse error for & leads to retyping the Windows bootstrap in its PowerShell
    // form (isCmd false), which uses ; instead.
    if (line.contains("FullyQualifiedErrorId : AmpersandNotAllowed")) {
      deployInInteractiveMod(isWindowsHost.get(), false, command, variablesToSet)
    }

    // The PowerShell 7 banner only sets a flag, which is checked if output ends without a result.
    if (Regex("PowerShell 7.(.*)").containsMatchIn(line)) {
      mayBePowershellCore.element = true
    }


    // Lines starting with { go to structured logging and never end the read.
    if (line.startsWith("{")) {
      if (!StructuredLogging.tryLogFromStructuredLoggingOutput(line, environmentId)) {
        Logger.warn("Unable to parse line as structured logging: $line")
      }
      return@firstOrNull false
    }
    val scriptErrorReportPrefix = "~ERROR: "
    if (line.startsWith(scriptErrorReportPrefix)) {
      Logger.error("${StructuredLogging.getLogMessagePrefix(environmentId, "deploy_script")}${line.removePrefix(scriptErrorReportPrefix)}")
      return@firstOrNull false
    }

    Logger.debug("$environmentId STDOUT: $line")

    // dropLastWhile trims characters after the last '}', so ~RESULT: {…}xyz decodes {…}. A JSON
    // error or a null result falls through and reading continues.
    if (line.startsWith("~RESULT: ")) {
      val details = try {
        // Anything after the closing brace of the JSON object is dropped
        Json.decodeFromString<ConnectionDetails?>(line
          .removePrefix("~RESULT: ")
          .trim()
          .dropLastWhile { it != '}' }
        )
      }
      catch (serializationException: SerializationException) {
        null
      }

      if (details != null) {
        Logger.info("Agent listens on port: ${details.listenOn.presentableAddress} -> exiting deploy process")
        connectionDetails.element = details
        return@firstOrNull true
      }
    }
    val exitCodePrefix = "~EXIT-CODE: "
    if (line.startsWith(exitCodePrefix)) {
      val stringValue = line.removePrefix(exitCodePrefix).trim()
      val intValue = stringValue.toIntOrNull()
      if (intValue != null) {
        exitCode.set(intValue)
      }
      else {
        Logger.error("Could not convert exit code string to int: $stringValue (from $line)")
      }
    }
    val mainInstancePidPrefix = "~MAIN_INSTANCE_PID "
    if (line.startsWith(mainInstancePidPrefix)) {
      val stringValue = line.removePrefix(mainInstancePidPrefix).trim()
      val longValue = stringValue.toLongOrNull()
      if (longValue != null) {
        mainInstancePid.set(longValue)
      }
      else {
        Logger.error("Could not convert exit code string to int: $stringValue (from $line)")
      }
    }
    // The bootstrap marker sends the deploy script in command mode, or on Windows. On POSIX hosts
    // in interactive mode, deployInInteractiveMod has already sent the script together with the
    // one-liner.
    if ((!interactive || isWindowsHost.get()) && line.contains("~STATE: in bootstrap")) {
      launch(Dispatchers.IO) {
        runBootstrapStep(line, this@deployEverything, isWindowsHost, command, variablesToSet)
      }
    }
    // Each download request runs in its own coroutine, so output keeps being read during the
    // upload.
    val downloadPrefix = "~STATE: download file "
    if (line.startsWith(downloadPrefix)) {
      launch(Dispatchers.IO) {
        runDownloadStep(line, downloadPrefix, this@deployEverything, possibleUrlsToDownload, agentState, descriptionState, sshConnection, command, isWindowsHost)
      }
    }

    false
  }

  // A pending redeploy request takes precedence over every other outcome; getAndSet(null) clears
  // it before throwing.
  val sequence = shouldRedeployMessage.get()
  if (!sequence.isNullOrBlank()) {
    val andSet = shouldRedeployMessage.getAndSet(null)
    throw SshToolboxAgentDeployer.ShouldRedeployException(andSet!!)
  }
  val details = connectionDetails.element
  if (details != null) {
    return@coroutineScope details
  }

  // PowerShell Core is reported only when no connection details arrived.
  if (mayBePowershellCore.element) {
    throw DeployError.PowershellCoreNotSupported()
  }

  // A code from a ~EXIT-CODE line is preferred. The process is still awaited for up to a minute,
  // and its own exit code is used only if no such line was seen.
  val code = exitCode.get()
  val exitCodeInternal = command.awaitOrKill(1.minutes)
  throw errorFromProvider(command) ?: errorFromExitCode(mainInstancePid, isWindowsHost, sshConnection, if (code != Int.MAX_VALUE) code else exitCodeInternal)
}
