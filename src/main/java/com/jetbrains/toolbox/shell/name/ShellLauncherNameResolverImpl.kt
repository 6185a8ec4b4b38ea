/*
 * Resolves a launcher file name: the channel's configured name takes precedence over the tool's
 * own launcher name. On Windows a .cmd suffix is appended when absent. Null results when neither
 * name exists.
 */
package com.jetbrains.toolbox.shell.name

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.shell.model.shellLauncher
import com.jetbrains.toolbox.shell.model.shellLauncherName
import com.jetbrains.toolbox.tools.model.ToolInstance
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class ShellLauncherNameResolverImpl(
  private val os: OS.Type = OS.type,
) : ShellLauncherNameResolver {
  /**
   * For example, on Windows "idea" becomes "idea.cmd", while "idea.cmd" stays as it is.
   */
  override fun resolveName(toolInstance: ToolInstance): String? =
    (toolInstance.channel.shellLauncherName ?: toolInstance.tool.shellLauncher?.name)
      // Windows launchers need the .cmd extension
      ?.let { if (os == OS.Type.Windows && !it.endsWith(".cmd")) "$it.cmd" else it }

  companion object
}
