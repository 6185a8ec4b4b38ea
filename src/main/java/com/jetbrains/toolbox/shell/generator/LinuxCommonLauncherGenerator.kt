/*
 * Builds a bash script that runs the resolved executable, quoted so spaces in the path survive,
 * and forwards every argument through "$@".
 */
package com.jetbrains.toolbox.shell.generator

import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class LinuxCommonLauncherGenerator(
    override val applicationFullNameVersion: String,
    private val resolver: ExecutableResolver
) : AbstractShellLauncherGenerator() {

    override fun generateShellScript(tool: ToolInfo) = """
    |#!/bin/bash
    |#${createHeaderComment()}
    |
    |"${resolver.resolveExecutablePath(tool)}" "${'$'}@"
  """.trimMargin()
}
