/*
 * Works out the per-user folder where VS Code or VSCodium keeps its data on each desktop OS, and
 * derives the logs folder from that base.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path
import okio.Path.Companion.toPath

class VSCodePathsImpl : VSCodePaths {

  override fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path? =
    vsCodeDirsBasePath(toolInstance)?.resolve("logs")

  companion object {

    fun vsCodeDirsBasePath(toolInstance: ToolInstance): Path? {
      // Only the two VS Code-type tool ids get a folder name; any other tool returns null, so
      // resolveLogsDirectoryPath also gives null for it.
      val aliasToPath = when (toolInstance.tool.toolId) {
        WellKnownApplications.VSCode -> "Code"
        WellKnownApplications.VSCodium -> "VSCodium"
        else -> return null
      }
      val userHome = System.getProperty("user.home")
      return when (OS.type) {
        OS.Type.Windows -> {
          // An unset or empty APPDATA falls back to AppData\Roaming under the user home.
          val wDir = System.getenv("APPDATA").takeIf { !it.isNullOrEmpty() } ?: "$userHome\\AppData\\Roaming"
          "$wDir\\$aliasToPath"
        }

        OS.Type.Mac -> "$userHome/Library/Application Support/$aliasToPath"
        OS.Type.Linux -> {
          // With XDG_CONFIG_HOME unset or empty and home /home/u, VSCodium resolves to
          // /home/u/.config/VSCodium.
          val lDir = System.getenv("XDG_CONFIG_HOME").takeIf { !it.isNullOrEmpty() } ?: "$userHome/.config"
          "$lDir/$aliasToPath"
        }

        else -> error("Unknown OS")
      }.toPath()
    }

  }

}
