/*
 * Uploads a local file to a remote host over an SSH connection and publishes progress as a 0 to 1
 * fraction into a state flow. Windows hosts get a remote scp in sink mode, and other hosts get dd
 * writing its standard input to the target. Each helper logs the remote stderr and stdout while
 * streaming the file into stdin on IO threads, then fails unless the exit code is zero.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.gateway.deploy.ProgressInputStream
import com.jetbrains.toolbox.gateway.readStreamByLine
import com.jetbrains.toolbox.gateway.ssh.SshConnection
import com.jetbrains.toolbox.gateway.ssh.awaitOrKill
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import org.tinylog.kotlin.Logger

/**
 * Matches the per-channel traffic lines that verbose ssh prints at debug2, such as "debug2:
 * channel 0: rcvd adjust 65536"; both stderr loggers drop them.
 */
val uselessSshDebugLineRegex = Regex("^debug2: channel \\d+: (rcvd|written) .*$")

suspend fun uploadFile(
  path: Path,
  remoteTarget: String,
  consumer: MutableStateFlow<Float>,
  sshConnection: SshConnection,
  isWindowsHost: Boolean,
) {
  // The choice follows the remote host's OS; the local OS only changes quoting in the dd path.
  if (isWindowsHost) {
    uploadFileViaScp(path, remoteTarget, consumer, sshConnection)
  } else {
    uploadFileToUnixHost(path, remoteTarget, consumer, sshConnection)
  }
}

private suspend fun uploadFileToUnixHost(
  path: Path,
  remoteTarget: String,
  consumer: MutableStateFlow<Float>,
  sshConnection: SshConnection
) {
  // With only of= given, dd copies its standard input into the target file. When this machine runs
  // Windows, the quotes around the path are backslash-escaped.
  val cmdArgs = mutableListOf("dd").apply {
    if (OS.isWindows()) {
      add("of=\\\"$remoteTarget\\\"")
    } else {
      add("of=\"$remoteTarget\"")
    }
  }

  val remoteCommand = sshConnection.executeCommand(cmdArgs.toTypedArray(), false, false, false)
  val size = Files.size(path)
  // Bytes read so far over the file size, e.g. 128,000 of 512,000 bytes gives 0.25.
  val listener = ProgressInputStream.Listener { amount -> consumer.value = amount.toFloat() / size }
  coroutineScope {
    val stderrByLine = readStreamByLine(remoteCommand.getErrorOutput())
    val stdoutByLine = readStreamByLine(remoteCommand.getOutput())

    launch(Dispatchers.IO) {
      for (str in stderrByLine) {
        if (!str.matches(uselessSshDebugLineRegex)) {
          Logger.debug("DD STDERR: $str")
        }
      }
    }

    launch(Dispatchers.IO) {
      for (str in stdoutByLine) {
        Logger.debug("DD STDOUT: $str")
      }
    }

    launch(Dispatchers.IO) {
      val cancellableByteArrayInputStream = ProgressInputStream(Files.newInputStream(path), 256_000L, listener)
      // The blocking write to the remote process is made cancellable with runInterruptible.
      runInterruptible {
        remoteCommand.consumeInput(cancellableByteArrayInputStream)
        // Closing stdin gives dd end of input, so it can finish and exit.
        remoteCommand.closeInput()
      }
    }

    // Runs alongside the launched coroutines; throwing here cancels them, otherwise the scope
    // returns only after all three finish.
    val exitCode = remoteCommand.awaitOrKill(5.minutes)
    if (exitCode == null || exitCode != 0) {
      throw IllegalStateException("Failed to upload file '$remoteTarget': ssh client exit code $exitCode")
    }
  }
}

private suspend fun uploadFileViaScp(
  path: Path,
  remoteTarget: String,
  consumer: MutableStateFlow<Float>,
  sshConnection: SshConnection
) {
  // For example, "C:/tmp/a.bin" becomes "C:\tmp\a.bin", and the header below names only "a.bin".
  val remoteTargetSlash = remoteTarget.replace('/', '\\')
  val remoteCommand = sshConnection.executeCommand(arrayOf("scp", "-v", "-t", remoteTargetSlash), false, false, false)
  val size = Files.size(path)
  val listener = ProgressInputStream.Listener { amount -> consumer.value = amount.toFloat() / size }

  coroutineScope {
    val stderrByLine = readStreamByLine(remoteCommand.getErrorOutput())
    val stdoutByLine = readStreamByLine(remoteCommand.getOutput())

    launch(Dispatchers.IO) {
      for (str in stderrByLine) {
        if (!str.matches(uselessSshDebugLineRegex)) {
          Logger.debug("SCP STDERR: $str")
        }
      }
    }

    launch(Dispatchers.IO) {
      for (str in stdoutByLine) {
        Logger.debug("SCP STDOUT: $str")
        if (str.length == 2) {
          Logger.debug(str[0].code)
          Logger.debug(str[1].code)
        }
      }
    }

    launch(Dispatchers.IO) {
      val inputStream = ProgressInputStream(Files.newInputStream(path), 256_000L, listener)
      // The blocking write to the remote process is made cancellable with runInterruptible.
      runInterruptible {
        // scp sink header with mode, exact byte count and file name; the count must equal the
        // bytes streamed next.
        val scpCommand = "C0644 $size ${remoteTargetSlash.substringAfterLast('\\')}\n"
        Logger.info("Sending SCP command: >>>$scpCommand<<<")
        remoteCommand.consumeInput(scpCommand.toByteArray())
        remoteCommand.consumeInput(inputStream)
        // In the scp protocol, one zero byte after the data ends the file.
        val end = ByteArray(1) { 0 }
        remoteCommand.consumeInput(end)
        remoteCommand.closeInput()
      }
    }

    val exitCode = remoteCommand.awaitOrKill(5.minutes)
    if (exitCode == null || exitCode != 0) {
      throw IllegalStateException("Failed to upload file '$remoteTargetSlash': ssh client exit code $exitCode")
    }
  }
}
