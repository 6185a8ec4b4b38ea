/*
 * Declares a hook that rewrites a feed install step, or a single command, for one tool instance,
 * using temp and logs directories and a string mapping table, plus a cleanup call for a step.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import okio.Path

interface InstallStepAdjuster {
    /**
     * Both adjust methods return nullable results, so callers must handle an implementation
     * yielding no step or command.
     */
    suspend fun adjustInstallStep(
        installStep: AdditionalInstallStep,
        toolInstance: ToolInstance,
        tempDir: Path,
        logsDir: Path,
        mappings: Map<String, String>
    ): AdditionalInstallStep?

    suspend fun adjustInstallStepCommand(
        command: Command,
        toolInstance: ToolInstance,
        tempDir: Path,
        mappings: Map<String, String>
    ): Command?

    fun cleanupInstallStep(step: AdditionalInstallStep, logsDir: Path)
}
