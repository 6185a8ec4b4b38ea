/*
 * Renders a card for one installed tool. The card shows the tool's name, version and build, icon,
 * an optional what's-new link and a button that opens the tool's log files. ToolCard asks the
 * suspend existence check whether log files are present, and until that check returns true the
 * button is disabled and wrapped in a tooltip. Hovering the card fades in a button that copies the
 * version text. ShowLogFileButton runs its click in a coroutine and disables itself once the
 * callback finishes.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.ui.images.image
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.WhatsNewInToolLink
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolAboutViewState

import kotlinx.coroutines.launch

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit

@Composable
fun ToolCard(
  about: InstalledToolAboutViewState,
  contentPadding: PaddingValues? = PaddingValues(),
  onLogFileExistenceCheck: suspend () -> Boolean,
  onShowLogFiles: suspend () -> Unit,
) {
  // Toggled by the card's hoverable enter and exit callbacks, and drives the copy button's fade.
  var isHovered by remember { mutableStateOf(false) }
  // Starts false, so the log button stays disabled until the check below finishes with true.
  var isShowDirButtonEnabled by remember { mutableStateOf(false) }
  val i18n = LocalI18n.current

  // Null when the tool has no what's-new state, so the card receives no links slot.
  val whatsNewLinkContent: (@Composable ColumnScope.() -> Unit)? = about.whatsNewInTool?.let { whatsNewState ->
    {
      WhatsNewInToolLink(whatsNewState, FusEnums.UISource.TOOL_SETTINGS)
    }
  }

  // Keyed on about. A new about value cancels any running check and starts another, while
  // recomposing with the same value does not rerun it.
  LaunchedEffect(about) {
    isShowDirButtonEnabled = onLogFileExistenceCheck()
  }

  Card(
    name = { Text(about.toolName) },
    description = {
      Row(
        modifier = Modifier.heightIn(min = COPY_BUTTON_SIZE),
        verticalAlignment = Alignment.CenterVertically
      ) {
        // With version 1.2 and build 123.4, this shows "1.2 (123.4)".
        Text("${about.versionName} (${about.buildNumber})")

        Spacer(modifier = Modifier.width(0.5.unit))

        FastFadeInOut(visible = isHovered) {
          ToolVersionCopyButton(about)
        }
      }
    },
    modifier = Modifier.hoverable(
      onEnter = { isHovered = true },
      onExit = { isHovered = false }
    ),
    contentPadding = contentPadding ?: PaddingValues(),
    icon = { size ->
      Image(
        image = about.icon?.image,
        modifier = Modifier.size(size),
      )
    },
    action = {
      if (isShowDirButtonEnabled) {
        ShowLogFileButton(true, onShowLogFiles)
      }
      else {
        TooltipArea(
          i18n.tr("Failed to locate the log files for {{appName}}", "appName" to about.toolName),
        ) {
          ShowLogFileButton(false, onShowLogFiles)
        }
      }
    },
    links = whatsNewLinkContent,
  )
}

@Composable
private fun ShowLogFileButton(enabled: Boolean, onClick: suspend () -> Unit) {
  val i18n = LocalI18n.current
  // Keyed on enabled, so the local flag resets whenever the parent changes enabled. Otherwise a
  // click's disable survives recomposition.
  var isLogFileButtonEnabled by remember(enabled) { mutableStateOf(enabled) }
  val coroutineScope = rememberCoroutineScope()

  Button(
    text = i18n.tr("Show log files"),
    enabled = isLogFileButtonEnabled,
  ) {
    // Uses the composition's scope, so leaving the screen cancels a pending onClick. The button is
    // disabled only after onClick completes.
    coroutineScope.launch {
      onClick()
      isLogFileButtonEnabled = false
    }
  }
}

/** Copies the tool's name and version, as the card shows them, to the clipboard. */
@Composable
private fun ToolVersionCopyButton(about: InstalledToolAboutViewState) {
  // Same text as the card's version line, prefixed with the tool name.
  CopyToClipboardButton(
    "${about.toolName} ${about.versionName} (${about.buildNumber})",
    contentDescription = LocalI18n.current.tr("Copy {{appName}} version to clipboard", "appName" to about.toolName),
  )
}
