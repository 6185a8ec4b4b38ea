/*
 * Builds a bash script for Unix-like shells on Windows. The executable resolver is chosen by tool
 * type, and the Windows path is converted with wslpath or cygpath, whichever is found first.
 */
package com.jetbrains.toolbox.shell.generator

import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver

class WindowsBashLauncherGenerator(
    override val applicationFullNameVersion: String,
    private val basicExecutableResolver: ExecutableResolver,
    private val fleetExecutableResolver: ExecutableResolver
) : AbstractShellLauncherGenerator() {

    override fun generateShellScript(tool: ToolInfo): String {
        val resolver = when (tool.appType) {
            ToolInfo.AppType.IntellijBased -> basicExecutableResolver
            ToolInfo.AppType.Fleet -> fleetExecutableResolver
        }

        val appPath = resolver.resolveExecutablePath(tool)

        // If neither tool is found, cmd.exe runs the launcher name, with MSYS_NO_PATHCONV=1 so
        // MSYS leaves the arguments unconverted.
        return """
      |#!/usr/bin/env bash
      |#${createHeaderComment()}
      |
      |if command -v wslpath > /dev/null; then
      |  "${'$'}(wslpath "$appPath")" "${'$'}@";
      |elif command -v cygpath > /dev/null; then
      |  "${'$'}(cygpath "$appPath")" "${'$'}@";
      |else
      |  MSYS_NO_PATHCONV=1 cmd.exe /C "${tool.launcherName}" "${'$'}@"
      |fi
    """.trimMargin()
    }
}
