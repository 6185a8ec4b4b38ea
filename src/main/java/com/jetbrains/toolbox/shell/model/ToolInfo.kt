/*
 * Holds an immutable record of an installed tool for shell-launcher handling: install directory,
 * optional launch command, app kind, launcher name and hidden flag. Equality and hashing compare
 * all five fields. The companion factory builds the record from a ToolInstance and a launcher
 * name, and returns null for tools that have no launcher support.
 */
package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.hidden
import okio.Path

/**
 * Lightweight DTO representing a tool instance installed in the system.
 */
class ToolInfo(
  val installDir: Path,
  val command: Path?,
  val appType: AppType,
  val launcherName: String,
  val hidden: Boolean,
) {
  /**
   * Both paths must be absolute, otherwise an IllegalArgumentException is thrown; a null command
   * passes the check.
   */
  init {
    require(installDir.isAbsolute) { "installDir should contain absolute path, but '$installDir' is received" }
    require(command == null || command.isAbsolute) { "command should contain absolute path, but '$command' is received" }
  }

  enum class AppType { IntellijBased, Fleet }

  override fun toString(): String =
    "ToolInfo(installDir=$installDir, command=$command, appType=$appType, launcherName=$launcherName, hidden=$hidden)"

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ToolInfo) return false

    if (installDir != other.installDir) return false
    if (command != other.command) return false
    if (appType != other.appType) return false
    if (launcherName != other.launcherName) return false
    if (hidden != other.hidden) return false

    return true
  }

  override fun hashCode(): Int {
    var result = installDir.hashCode()
    // A null command hashes as 0, matching equals, which treats two null commands as equal.
    result = 31 * result + (command?.hashCode() ?: 0)
    result = 31 * result + appType.hashCode()
    result = 31 * result + launcherName.hashCode()
    result = 31 * result + hidden.hashCode()
    return result
  }

  companion object {
    fun of(toolInstance: ToolInstance, launcherName: String): ToolInfo? {
      // Fleet is matched by tool id before the shellLauncher check, so a Fleet tool is typed Fleet
      // even if it also has a launcher. Any other tool without a shellLauncher returns null from
      // the whole factory.
      val appType = when {
        toolInstance.tool.toolId == WellKnownApplications.fleet -> AppType.Fleet
        toolInstance.tool.shellLauncher != null -> AppType.IntellijBased
        else -> return null
      }
      return ToolInfo(
        installDir = toolInstance.channel.installationDirectory,
        command = toolInstance.launchCommand,
        appType = appType,
        launcherName = launcherName,
        hidden = (toolInstance.tool as EphemeralTool).hidden,
      )
    }
  }
}
