/*
 * Finds a product's .vmoptions file and computes a default heap size. The file name is the
 * launcher's base name plus a platform suffix, and the file sits in the expanded config directory.
 * When the channel's IntelliJ settings turn off the default location, the file sits next to the
 * installation directory instead.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.getExpanded
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.intellij.getCurrentDefaultConfigDirectories
import com.jetbrains.toolbox.intellij.getIntellij
import com.jetbrains.toolbox.intellij.getIntellijExtension
import com.jetbrains.toolbox.shell.model.shellLauncher
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path
import okio.Path.Companion.toPath

/**
 * Path to the product's `.vmoptions` file.
 */
fun ToolInstance.getVmoptionsPath(): Path? {
  val intellij = channel.getIntellij()
  // A channel without IntelliJ settings also uses the config-directory path.
  return if(intellij == null || intellij.defaultVmOptionsLocation) {
    currentVmOptionsPath
  } else {
    getCustomVmOptionsPath(channel)
  }
}

fun InstalledTool.getDefaultVmOptionsPath(): Path? {
  // Returns null if the extension, its default config directories, the shell launcher or its base
  // name is missing.
  val intellijExtension = getIntellijExtension() ?: return null
  val defaultConfigDirectories = intellijExtension.defaultConfigDirectories ?: return null
  val configPath = defaultConfigDirectories.config.getExpanded()
  val launcherExtension = shellLauncher ?: return null
  val fileName = generateVmOptionsName(launcherExtension.baseName ?: return null)
  return configPath.resolve(fileName)
}

val ToolInstance.currentVmOptionsPath: Path?
  get() {
    val configPath = getCurrentDefaultConfigDirectories()?.config?.getExpanded() ?: return null
    val fileName = generateVmOptionsName(tool.shellLauncher?.baseName ?: return null)
    return configPath.resolve(fileName)
  }

/**
 * Appends the suffix to the directory path, so /opt/idea gives the sibling file
 * /opt/idea.vmoptions rather than a file inside the directory.
 */
internal fun getCustomVmOptionsPath(channel: Channel): Path = "${channel.installationDirectory}.vmoptions".toPath()

internal fun computeDefaultXmxForIntelliJ(totalMemoryBytes: Long): String {
  // one eighth of the total memory, clamped to 750..2048 MB
  val totalMemoryMegabytes = (totalMemoryBytes / 1048576)
  // With 16 GiB, 16384 MB divided by 8 gives 2048m. With 4 GiB the result is 512, which is raised
  // to 750m.
  return "${(totalMemoryMegabytes / 8).coerceIn(750L, 2048L)}m"
}

fun generateVmOptionsName(defaultShellScriptName: String, os: OS.Type = OS.type): String {
  // launcher name suffix depends on the platform
  val middle = when (os) {
    OS.Type.Mac -> ""
    OS.Type.Linux -> "64"
    OS.Type.Windows -> "64.exe"
  }
  // For the base name idea, this gives idea.vmoptions on Mac, idea64.vmoptions on Linux and
  // idea64.exe.vmoptions on Windows.
  return "$defaultShellScriptName$middle.vmoptions"
}
