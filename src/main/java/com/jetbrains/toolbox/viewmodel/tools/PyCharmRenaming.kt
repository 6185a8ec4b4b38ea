/*
 * Decides whether PyCharm Community and Professional entries should carry the unified-product
 * notice, and supplies the localized texts for it. Each check compares the tool id with a fixed
 * Community or Professional application type, then passes a version string to isRenameVersion.
 * Available tools use their stable version. Installed tools use their installed version and, for
 * Community, their pending update version. The text getters only choose a message through I18n.tr
 * and never look at the tool id or version themselves.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.tools.impl.release

object PyCharmRenaming {
  fun getAvailableToolTitleIconTooltipText(i18n: I18n): String {
    return i18n.tr("PyCharm is now a single product! Switch manually to keep using all Community features for free – now with Jupyter support included – or wait for the smooth migration path in 2025.2")
  }

  fun isToolTitleIconVisible(availableTool: AvailableToolViewState): Boolean {
    return pycharmCommunity == availableTool.toolId && isRenameVersion(availableTool.stableVersionName)
  }

  fun isRenamed(availableTool: AvailableToolViewState): Boolean {
    return pycharmProfessional == availableTool.toolId && isRenameVersion(availableTool.stableVersionName)
  }

  /**
   * Only Professional gets the text, and only when its release update version passes
   * isRenameVersion. A missing update or version makes the let chain null, so `== true` fails and
   * null is returned. For example, update "2025.1.2" yields the message, while "2025.1 EAP" yields
   * null.
   */
  fun getAdditionalVersionInfo(tool: ToolDescription, i18n: I18n): String? = when {
    pycharmProfessional == tool.toolId && tool.release().update?.version?.let(::isRenameVersion) == true ->
      i18n.tr("PyCharm is now one unified product! Your Professional license gives you full access to PyCharm Pro. [url]https://jb.gg/phycharm-single-product|Learn more[/url]")

    else -> null
  }

  fun getInstalledToolTitleIconTooltipText(toolState: InstalledToolViewState, i18n: I18n): String {
    // A pending update item selects the longer message. Without one, the fallback wording is used.
    return if (null != toolState.updateItem) {
      i18n.tr("PyCharm Community is now part of one unified PyCharm. Switch to the unified PyCharm and get all core Community features for free, now with built-in Jupyter support. You can upgrade to PyCharm Community 2025.1 as usual. A seamless migration will follow in the next release.")
    } else {
      i18n.tr("PyCharm is now one unified product! Switch manually to keep using all Community features for free – now with Jupyter support included – or wait for the smooth migration path in 2025.2.")
    }
  }

  fun isToolTitleIconVisible(toolState: InstalledToolViewState): Boolean {
    // Either version is enough. An installed 2024.3 with a queued 2025.1 update shows the icon.
    return pycharmCommunity == toolState.toolId && (isCurrentVersionRenamed(toolState) || isUpdateVersionRenamed(toolState))
  }

  fun isRenamed(installedTool: InstalledToolViewState): Boolean {
    return pycharmProfessional == installedTool.toolId && isCurrentVersionRenamed(installedTool)
  }

  fun getBadgeTooltipText(i18n: I18n, toolIsInstalled: Boolean): String {
    return if (toolIsInstalled)
      i18n.tr("PyCharm is now one unified product! Your Professional license gives you full access to PyCharm Pro. No subscription? Use the core features for free, now with Jupyter support included. [url]https://jb.gg/phycharm-single-product|Learn more[/url]")
    else
      i18n.tr("PyCharm is now one unified product! Start with a free one-month Pro trial, and then continue with a Pro subscription or use core features for free, including Jupyter support. [url]https://jb.gg/phycharm-single-product|Learn more[/url]")
  }

  private val pycharmCommunity: ApplicationType = ApplicationType("PyCharm-C")

  private val pycharmProfessional: ApplicationType = ApplicationType("PyCharm-P")

  private fun isCurrentVersionRenamed(toolState: InstalledToolViewState) = isRenameVersion(toolState.version)

  private fun isUpdateVersionRenamed(toolState: InstalledToolViewState): Boolean {
    // A missing update item or version name counts as not renamed.
    return toolState.updateItem?.distributionId?.versionName?.let(::isRenameVersion) ?: false
  }

  // Only 2025.1 releases count; EAP and nightly builds are excluded.
  private fun isRenameVersion(version: String): Boolean {
    return version.startsWith("2025.1") && !version.contains("EAP") && !version.contains("Nightly")
  }
}
