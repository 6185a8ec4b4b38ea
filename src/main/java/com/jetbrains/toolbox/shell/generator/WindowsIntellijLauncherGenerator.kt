/*
 * Builds a batch script that walks the arguments with shift, turns -w into --wait, sets /wait for
 * start and launches the resolved executable.
 */
package com.jetbrains.toolbox.shell.generator

import com.jetbrains.toolbox.common.Win32ArgumentHelper
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class WindowsIntellijLauncherGenerator(
    override val applicationFullNameVersion: String,
    private val resolver: ExecutableResolver
) : AbstractShellLauncherGenerator() {

    /**
     * The empty "" passed to start is the window title, so the quoted path is not taken as one.
     * For example, -w a.txt gives /wait and "--wait a.txt ".
     */
    override fun generateShellScript(tool: ToolInfo) = """
    |@echo off
    |rem ${createHeaderComment()}
    |
    |set waitarg=
    |set intellij_args=
    |
    |:next
    |set "passwait="
    |if "%~1"=="--wait" set passwait=1
    |if "%~1"=="-w" set passwait=1
    |if defined passwait (set waitarg=/wait)
    |if not "%~1"=="" (
    |  if defined passwait (set "intellij_args=%intellij_args%--wait ") else (set "intellij_args=%intellij_args%%1 ")
    |  shift
    |  goto next
    |)
    |
    |start "" %waitarg% ${Win32ArgumentHelper.quoteArgument(resolver.resolveExecutablePath(tool).toString())} %intellij_args%
  """.trimMargin()
}
