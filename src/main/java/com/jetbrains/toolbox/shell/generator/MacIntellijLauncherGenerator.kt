/*
 * Builds a bash script that starts the resolved app with open -na and passes the user's arguments
 * after --args.
 */
package com.jetbrains.toolbox.shell.generator

import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class MacIntellijLauncherGenerator(
    override val applicationFullNameVersion: String,
    private val resolver: ExecutableResolver
) : AbstractShellLauncherGenerator() {

    override fun generateShellScript(tool: ToolInfo): String {
        val appPath = resolver.resolveExecutablePath(tool)

        // Each argument goes into an array. -w becomes --wait and also sets -W, so open waits for
        // the app. An argument with a space is wrapped in literal quotes, so my file becomes "my
        // file".
        return """
      |#!/bin/bash
      |#${createHeaderComment()}
      |
      |declare -a intellij_args=()
      |declare -- wait=""
      |
      |for o in "${"$"}@"; do
      |  if [[ "${"$"}o" = "--wait" || "${"$"}o" = "-w" ]]; then
	    |    wait="-W"
      |    o="--wait"
      |  fi
      |  if [[ "${'$'}o" =~ " " ]]; then
      |    intellij_args+=("\"${'$'}o\"")
      |  else
      |    intellij_args+=("${'$'}o")
      |  fi
      |done
      |
      |open -na "$appPath" ${'$'}wait --args "${'$'}{intellij_args[@]}"
    """.trimMargin()
    }
}
