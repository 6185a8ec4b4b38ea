/*
 * Describes which executable to start for an installed tool and which directory it lives in, built
 * only through the companion factories. asClient and of(tool, channel) derive the command from a
 * ToolInstance of that tool and channel, and of(absolutePath) takes an explicit file. Each factory
 * records whether the process may be isolated with setsid.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.tools.clientLaunchCommand
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.clientExtension
import okio.Path

data class ToolParameters(
  val command: Path? = null,
  val installationDirectory: Path,
  val arguments: List<String> = emptyList(),
  val allowsSetsid: Boolean = true,
) {
  companion object {
    fun asClient(tool: InstalledTool, channel: Channel): ToolParameters {
      val clientExtension = tool.clientExtension

      // Uses the client launch command only when the tool's client extension declares one;
      // otherwise it falls back to the ordinary of(tool, channel) parameters.
      return if (clientExtension?.clientLaunchCommand != null) {
        ToolParameters(
          command = ToolInstance(channel, tool).clientLaunchCommand ?: ToolInstance(channel, tool).launchCommand,
          installationDirectory = channel.installationDirectory,
          // Certain IDEs will crash/misbehave when isolated with setsid
          allowsSetsid = !crashesWithSetsid(tool)
        )
      } else of(tool, channel)
    }

    fun of(tool: InstalledTool, channel: Channel): ToolParameters {
      return ToolParameters(
        command = ToolInstance(channel, tool).launchCommand,
        installationDirectory = channel.installationDirectory,
        allowsSetsid = !crashesWithSetsid(tool),
      )
    }

    fun of(toolInstance: ToolInstance): ToolParameters = of(toolInstance.tool, toolInstance.channel)

    fun of(absolutePath: Path, arguments: List<String> = emptyList(), allowsSetsid: Boolean = true): ToolParameters {
      // For example, /opt/app/bin/run gives the installation directory /opt/app/bin. A relative
      // path fails here, and the root path fails on the next line because it has no parent.
      require(absolutePath.isAbsolute) { "Only absolute path is accepted" }
      val installationDirectory = requireNotNull(absolutePath.parent) { "Root path is not accepted" }

      return ToolParameters(
        command = absolutePath,
        installationDirectory = installationDirectory,
        arguments = arguments,
        allowsSetsid = allowsSetsid
      )
    }

    /**
     * True only for a tool that has an extension whose class simple name is IntelliJToolExtension
     * and whose build number compares below 242.
     */
    private fun crashesWithSetsid(tool: InstalledTool): Boolean {
      val isIntelliJBased = tool.extensions.any {
        it.javaClass.simpleName == "IntelliJToolExtension"
      }
      return isIntelliJBased && tool.buildNumber < BuildNumber("242")
    }
  }
}
