package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.defaultTween

// This file holds part of the tool helpers: the enterprise configuration dialog,
// tool version text, default animation and PyCharm renaming checks.

@Composable
private fun EnterpriseConfigurationInProgressDialog(
  visible: Boolean,
  onCloseRequest: (EventGenerator) -> Unit,
  onOpenRequest: (EventGenerator) -> Unit
) {
  if (visible) {
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    val accountManager = LocalAccountManager.current
    // Both accounts are collected as state so the dialog recomposes when either active account
    // changes; a null account counts as not internal.
    val activeJbaAccount by accountManager.jba.activeAccount.collectAsState()
    val activeEnterpriseAccount by accountManager.enterprise.activeAccount.collectAsState()
    // Internal users may open the tool before configuration completes
    val showOpenToolAnyway = activeJbaAccount?.isInternal == true || activeEnterpriseAccount?.isInternal == true
    // The secondary button carries the "Open tool anyway" label, so its close callback is routed
    // to onOpenRequest, while OK only forwards to onCloseRequest.
    Dialog(
      applyButtonText = i18n.tr("OK"),
      closeButtonText = if (showOpenToolAnyway) i18n.tr("Open tool anyway") else null,
      onApply = { onCloseRequest(it) },
      onCloseRequest = { onOpenRequest(it) }
    ) {
      Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        // The issueTrackerUrl placeholder is filled with REPORT_ISSUE_URL, and the text between
        // the url tags becomes a link labelled "filing an issue".
        val descriptionText = i18n.tr(
          "The tool is being configured according to the corporate policies. Wait until it completes before opening the tool.\n\nIf the process is taking longer than expected, consider [url]{{issueTrackerUrl}}|filing an issue[/url]",
          "issueTrackerUrl" to REPORT_ISSUE_URL
        )
        // Link clicks in the tagged text are passed to the platform URI handler.
        TaggedText(descriptionText, onHrefRequest = uriHandler::openUri)
      }
    }
  }
}

/**
 * With a build number the result is, for example, "1.2 (123.45)", using the build number's string
 * form; without one it is just "1.2".
 */
private fun getToolVersion(version: String, buildNumber: BuildNumber?): String = if (buildNumber == null) {
  version
} else {
  "$version (${buildNumber})"
}

/**
 * When withBuild is false the build number is dropped even if the distribution has one.
 */
private fun getToolVersion(tool: InstalledToolViewState.UpdateItem, withBuild: Boolean): String = getToolVersion(
  version = tool.distributionId.versionName,
  buildNumber = if (withBuild) tool.distributionId.buildNumber else null
)

@Composable
internal fun ToolVersion(toolDescription: InstalledToolViewState.ToolDescriptionViewState, opening: Boolean) {
  if (opening) {
    ToolVersion.Opening(toolDescription)
  } else {
    ToolVersion.Default(toolDescription)
  }
}

/**
 * With the defaults the tween starts after 100 ms and lasts 1200 ms, finishing 1300 ms after it
 * begins.
 */
fun <T> subscriptionAnimation(
  durationMillis: Int = 1200,
  easing: Easing = EaseInOut,
  delayMillis: Int = 100,
): TweenSpec<T> =
  defaultTween(
    durationMillis = durationMillis,
    easing = easing,
    delayMillis = delayMillis
  )

private fun AvailableToolViewState.isRenamed(): Boolean {
  return PyCharmRenaming.isRenamed(this)
}

private fun InstalledToolViewState.isRenamed(): Boolean {
  return PyCharmRenaming.isRenamed(this)
}

private fun InstalledToolViewState.isToolTitleIconVisible(): Boolean {
  return PyCharmRenaming.isToolTitleIconVisible(this)
}

private fun AvailableToolViewState.isToolTitleIconVisible(): Boolean {
  return PyCharmRenaming.isToolTitleIconVisible(this)
}

private fun InstalledToolViewState.toolTitleIconTooltipText(i18n: I18n): String {
  return PyCharmRenaming.getInstalledToolTitleIconTooltipText(this, i18n)
}

/**
 * Unlike the installed variant, the tool state is not passed on, so the text depends only on i18n.
 */
private fun AvailableToolViewState.toolTitleIconTooltipText(i18n: I18n): String {
  return PyCharmRenaming.getAvailableToolTitleIconTooltipText(i18n)
}
