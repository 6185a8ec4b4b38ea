/*
 * Runs a tool's additional install steps one after another, giving each a fresh temp directory and
 * a timestamped log directory. Before a step runs, every InstallStepAdjuster may rewrite the step
 * and then each of its commands, using a map of placeholder values. Commands run blocking through
 * executeCommand, which either launches the tool itself or a named executable, and scans stderr so
 * that a license error cancels the run. Adjuster cleanup and deletion of the temp directory happen
 * in a finally block once a step's commands are tried.
 */
package com.jetbrains.toolbox.tools.additionalstep

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import com.jetbrains.toolbox.feed.logic.getArguments
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.interop.logOutput
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ToolInstance

import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible

import okio.FileSystem
import okio.Path.Companion.toPath

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Apply the given post install steps in order.
 * Execute the commands for every step one by one i.e. sequential and wait for each of them to finish before running the next one.
 */
@VisibleForTesting
suspend fun applyAdditionalInstallSteps(
  adjusters: Iterable<InstallStepAdjuster>,
  steps: List<AdditionalInstallStep>,
  tool: ToolInstance,
  processLauncher: ProcessLauncher,
  fileSystem: FileSystem,
  fileUtils: FileUtils,
  intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
  previousToolInstance: ToolInstance? = null
) {
  for (step in steps) {
    // Adjusters are chained: each sees the previous adjuster's result, and a null return keeps the
    // step unchanged.
    var currentStep = step

    val temp = fileUtils.createTempDirectory("toolbox-temp")
    // Yields a name like "update-YYYYMMDD-HHMMSS-<nanos>-<toolId>-<build>"; the nanoTime part
    // keeps steps started in the same second in separate directories.
    val updateWithDate = DateTimeFormatterBuilder()
      .appendLiteral("update-")
      .appendValue(ChronoField.YEAR, 4)
      .appendValue(ChronoField.MONTH_OF_YEAR, 2)
      .appendValue(ChronoField.DAY_OF_MONTH, 2)
      .appendLiteral('-')
      .appendValue(ChronoField.HOUR_OF_DAY, 2)
      .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
      .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
      .appendLiteral("-${System.nanoTime()}")
      .appendLiteral("-${tool.tool.toolId}")
      .appendLiteral("-${tool.tool.buildNumber}")
      .toFormatter()
      .format(LocalDateTime.now())

    val logDirectory = logsDirectory.resolve(updateWithDate)

    fileSystem.createDirectories(logDirectory)

    Logger.info("Using $logDirectory as log directory for post install step ${currentStep.id}")

    // $OLD_CONFIG_DIR appears only when a previous instance is given and its directory resolves,
    // and $NEW_CONFIG_DIR only when the resolver returns non-null. The same map feeds step
    // adjustment, command adjustment and argument substitution.
    val templateMappings = buildMap {
      put("\$HOME", StandardPaths.home.toString())
      put("\$TEMP", temp.toString())
      previousToolInstance?.let { intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(it) }?.let {
        put("\$OLD_CONFIG_DIR", it.toString())
      }
      intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(tool)?.let {
        put("\$NEW_CONFIG_DIR", it.toString())
      }
    }

    var preparationSuccessful = true

    // For an optional step, a failing adjuster only marks preparation failed; the remaining
    // adjusters still run, but its commands are skipped. For a required step, the exception
    // propagates at once.
    for (adjuster in adjusters) {
      try {
        currentStep = adjuster.adjustInstallStep(currentStep, tool, temp, logDirectory, templateMappings) ?: currentStep
      } catch (e: Exception) {
        Logger.error(e, "Failed to prepare post install step")
        preparationSuccessful = false
        if (currentStep.required) {
          throw e
        }
      }
    }

    try {
      if (preparationSuccessful) {
        // Commands run in order, and each one is passed through every adjuster before it is
        // executed.
        currentStep.getCommands().forEach {
          var currentCommand = it

          for (adjuster in adjusters) {
            try {
              currentCommand = adjuster.adjustInstallStepCommand(currentCommand, tool, temp, templateMappings) ?: currentCommand
            } catch (e: Exception) {
              // Rethrows if the coroutine was cancelled, so cancellation is not logged and
              // swallowed as an ordinary adjuster failure.
              coroutineContext.ensureActive()
              Logger.warn(e, "$adjuster failed, skipping")
            }
          }

          try {
            executeCommand(currentCommand, tool, processLauncher, templateMappings)
          } catch (e: Exception) {
            // An optional step's failed command is logged and the next command still runs. A
            // required step rethrows, though the finally block still cleans up.
            Logger.info(e, "Failed to run post install step ${currentStep.id}")
            if (currentStep.required) throw e
          }
        }
      } else {
        Logger.warn("Post install step ${currentStep.id} preparation failed, skipping")
      }
    } finally {
      for (adjuster in adjusters) {
        try {
          // Cleanup receives the adjusted step, not the original one from the list.
          adjuster.cleanupInstallStep(currentStep, logDirectory)
        } catch (e: Exception) {
          coroutineContext.ensureActive()
          Logger.warn(e, "$adjuster failed, skipping")
        }
      }
      fileSystem.deleteRecursively(temp)
    }
  }
}

/**
 * runBlocking holds the caller until the process ends. runInterruptible lets cancellation of the
 * wrapping scope interrupt that blocking wait.
 */
private fun executeCommand(command: Command, tool: ToolInstance, processLauncher: ProcessLauncher, mappings: Map<String, String>) =
  runBlocking {
    // onError cancels this scope, and because runInterruptible uses its context, that cancellation
    // interrupts the running command.
    val scope = CoroutineScope(coroutineContext)
    runInterruptible(scope.coroutineContext) {
      val arguments = command.getArguments(mappings)
      // An empty executable means launching the tool itself with its own parameters and the
      // command's arguments. In both branches stdout is discarded and stderr is logged line by
      // line.
      if (command.executable.isEmpty()) {
        val parameters = ToolParameters.of(tool)
        val additionalEnvironmentVariables = command.additionalEnvironmentVariables

        val line = ProcessOutputHandler.ReadLineByLine { onError(scope, it) }
        processLauncher.launch(parameters, ProcessParameters(
          arguments = arguments,
          additionalEnvironment = additionalEnvironmentVariables,
          handleOut = ProcessOutputHandler.Discard,
          handleErr = logOutput(line)
        ))
      }
      else {
        val executable = command.executable.toPath()
        // A relative path such as "bin/helper" resolves to installationDirectory/bin/helper.
        val exe = if (executable.isAbsolute) executable else tool.channel.installationDirectory.resolve(executable)

        val processes = processLauncher.processes
        val file = exe.toFile()
        val installationDirectory = tool.channel.installationDirectory.toFile()
        val additionalEnvironmentVariables = command.additionalEnvironmentVariables

        val line = ProcessOutputHandler.ReadLineByLine { onError(scope, it) }
        processes.executeProcessAndWait(file, arguments, installationDirectory, ProcessOutputHandler.Discard, logOutput(line), additionalEnvironmentVariables)
        // Makes this branch yield Unit, matching the type of the other branch.
        Unit
      }
    }
  }

private fun onError(scope: CoroutineScope, message: String) {
  // Only stderr lines containing this exact phrase trigger cancellation; any other output is just
  // logged.
  if(message.contains("No valid license found")) {
    Logger.error("The IDE process has been terminated due to the absence of a valid license.")
    scope.cancel()
  }
}
