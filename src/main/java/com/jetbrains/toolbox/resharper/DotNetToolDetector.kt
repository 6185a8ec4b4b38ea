/*
 * Contract for finding installed .NET tools, returned as a set.
 */
package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool

interface DotNetToolDetector {
  /**
   * Detects installed .NET tools.
   */
  fun detectInstalledDotNetTools(): Set<InstalledDotNetTool>
}
