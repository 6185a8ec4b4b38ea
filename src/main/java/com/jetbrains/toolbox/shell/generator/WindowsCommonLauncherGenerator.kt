/*
 * Builds a batch script that runs the quoted resolved executable and forwards all arguments with
 * %*; the text starts on the opening line, so @echo off comes first.
 */
package com.jetbrains.toolbox.shell.generator

import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class WindowsCommonLauncherGenerator(
    override val applicationFullNameVersion: String,
    private val resolver: ExecutableResolver
) : AbstractShellLauncherGenerator() {

    override fun generateShellScript(tool: ToolInfo) = """@echo off
            |rem ${createHeaderComment()}
            |
            |"${resolver.resolveExecutablePath(tool)}" %*
    """.trimMargin()
}
