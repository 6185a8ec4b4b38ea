/*
 * Bundles how a process is started: extra arguments, waiting or background mode, added environment
 * variables, run-as mode and where stdout and stderr go. By default nothing is added and all
 * output is discarded.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode

data class ProcessParameters(
    val arguments: List<String> = emptyList(),
    val wait: Boolean = false,
    val background: Boolean = false,
    val additionalEnvironment: Map<String, String> = emptyMap(),
    val asAdmin: RunAsMode = RunAsMode.RunAsUser,
    val handleOut: ProcessOutputHandler = ProcessOutputHandler.Discard,
    val handleErr: ProcessOutputHandler = ProcessOutputHandler.Discard,
)
