/*
 * Contract for resolving a tool instance's shell launcher file name, or null.
 */
package com.jetbrains.toolbox.shell.name

import com.jetbrains.toolbox.tools.model.ToolInstance

interface ShellLauncherNameResolver {
  fun resolveName(toolInstance: ToolInstance): String?
}
