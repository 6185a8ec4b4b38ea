/*
 * Maps each tool Type to candidate executable names in order of preference. ARM64 builds are
 * listed first, and only when the CPU is ARM64.
 */
package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.platform.CpuArch
import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class DotNetToolExecutableNameResolverImpl(
  private val cpuArch: CpuArch,
) : DotNetToolExecutableNameResolver {

  private val dotPeekNames = listOfNotNull(arm64Only("dotPeek64a.exe"), "dotPeek64.exe")
  private val dotMemoryNames = listOfNotNull(
    arm64Only("dotMemory.UI.64a.exe"),
    "dotMemory.UI.64.exe",
    "dotMemory64.exe",
  )
  private val dotTraceNames = listOfNotNull(arm64Only("dotTrace64a.exe"), "dotTrace64.exe")
  private val dotCoverNames = listOfNotNull(
    arm64Only("dotCover.UI.64a.exe"),
    "dotCover.UI.64.exe",
    "dotCover.Shell.exe",
  )

  /**
   * Returns null on other CPUs so listOfNotNull drops the entry: on x64 dotPeekNames is
   * [dotPeek64.exe], on ARM64 it is [dotPeek64a.exe, dotPeek64.exe].
   */
  private fun arm64Only(name: String): String? = name.takeIf { cpuArch == CpuArch.ARM64 }

  /**
   * The when must cover every Type, so adding a Type fails to compile until it gets a list.
   */
  override fun getExecutableNames(type: InstalledDotNetTool.Type): Iterable<String> {
    return when (type) {
      InstalledDotNetTool.Type.DotPeek -> dotPeekNames
      InstalledDotNetTool.Type.DotMemory -> dotMemoryNames
      InstalledDotNetTool.Type.DotTrace -> dotTraceNames
      InstalledDotNetTool.Type.DotCover -> dotCoverNames
    }
  }
}
