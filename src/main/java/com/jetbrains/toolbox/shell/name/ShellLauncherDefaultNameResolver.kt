/*
 * Contract for deriving a tool's default shell launcher name, or null.
 */
package com.jetbrains.toolbox.shell.name

import com.jetbrains.toolbox.tools.model.AvailableTool

interface ShellLauncherDefaultNameResolver {
  fun resolveDefaultName(tool: AvailableTool): String?
}
