package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Returns true only when a launch command exists and the process wrote nothing to stderr.
 */
interface VSCodeCliRunner {
  /**
   * Run VSCode CLI command with corresponding args
   * e.g path_to_executable --install-extension org.example.plugin.vsix .
   */
  fun runVSCodeCLICommand(toolInstance: ToolInstance, command: VSCodeCommand, outputHandler: ProcessOutputHandler = ProcessOutputHandler.Discard): Boolean
}
