package com.jetbrains.toolbox.shell.name

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.shell.model.getShellLauncher
import com.jetbrains.toolbox.shell.model.getShellLauncherName
import com.jetbrains.toolbox.tools.model.ToolInstance
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class ShellLauncherNameResolverImpl(
  private val os: OS.Type = OS.type,
) : ShellLauncherNameResolver {
  /**
   * A channel-specific name takes precedence over the tool's launcher name. On Windows "app"
   * becomes "app.cmd", while "app.cmd" stays unchanged.
   */
  override fun resolveName(toolInstance: ToolInstance): String? =
    (toolInstance.channel.getShellLauncherName() ?: toolInstance.tool.getShellLauncher()?.name)
      // Windows launchers need the .cmd extension
      ?.let { if (os == OS.Type.Windows && !it.endsWith(".cmd")) "$it.cmd" else it }

  companion object
}
