package com.jetbrains.toolbox.shell.name

import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTool
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
object ShellLauncherDefaultNameResolverImpl : ShellLauncherDefaultNameResolver {
  override fun resolveDefaultName(tool: AvailableTool): String? {
    return when {
      // Fleet always takes the fallback name and ignores IntelliJ properties.
      tool.applicationType == WellKnownApplications.fleet -> tool.getFallbackScriptName()

      // Without IntelliJ properties there is no shell script name
      tool.intelliJProperties == null -> null

      // A missing script name falls back to the lowercased application type
      else -> tool.intelliJProperties?.shellScriptName ?: tool.getFallbackScriptName()
    }
  }

  /**
   * For example, an application type of "AbcEditor" gives "abceditor".
   */
  private fun AvailableTool.getFallbackScriptName() = applicationType.toString().lowercase()
}
