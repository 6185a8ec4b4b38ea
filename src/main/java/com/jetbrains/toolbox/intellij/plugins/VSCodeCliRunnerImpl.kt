/*
 * Launches the tool instance's launch command with a VSCode CLI command's arguments and waits for
 * it to finish. Stdout goes to the caller's handler, and stderr is gathered into a buffer that
 * decides the reported result.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.model.ToolInstance

import org.tinylog.kotlin.Logger

/**
 * Helper class for handling VSCode command line commands
 */
class VSCodeCliRunnerImpl(private val processLauncher: ProcessLauncher) : VSCodeCliRunner {
  override fun runVSCodeCLICommand(toolInstance: ToolInstance, command: VSCodeCommand, outputHandler: ProcessOutputHandler): Boolean {
    val stderr = StringBuilder()

    val params = ProcessParameters(
      command.args, wait = true, handleOut = outputHandler,
      handleErr = ProcessOutputHandler.ReadLineByLine(stderr::append)
    )

    // If there is no launch command, nothing runs and the result is false. The return value of
    // executeProcess is not used, so only stderr output decides failure.
    return toolInstance.launchCommand?.let { cmd ->
      processLauncher.executeProcess(cmd, params)
      // Any output on stderr is treated as a failure
      val error = stderr.toString().takeIf { it.isNotEmpty() }
      if (error != null) {
        Logger.warn(
          """Failed to ${command.name}, error:
        |$error""".trimMargin()
        )
        false
      } else {
        true
      }
    } ?: false
  }
}
