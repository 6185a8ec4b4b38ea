/*
 * Renders a tool's version text inside a tooltip, and links in that text open through the platform
 * URI handler. Default lays the version out in an ItemContentFlow, followed by optional trailing
 * content. Opening reuses Default and appends a fixed "Opening…" label.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.ui.components.layout.ItemContentFlow
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea

internal class ToolVersion {

  companion object {

    @Composable
    fun DisplayVersion(toolDescription: InstalledToolViewState.ToolDescriptionViewState) {
      val uriHandler = LocalUriHandler.current
      TooltipArea(
        text = toolDescription.tooltipText
      ) {
        // Links inside the version text are opened through the platform URI handler
        val openUri = remember(uriHandler) { uriHandler::openUri }
        TaggedText(toolDescription.version, onLinkClick = openUri)
      }
    }

    @Composable
    fun Opening(toolDescription: InstalledToolViewState.ToolDescriptionViewState) {
      Default(toolDescription) {
        BasicText("Opening…")
      }
    }

    @Composable
    fun Default(
      toolDescription: InstalledToolViewState.ToolDescriptionViewState,
      trailingContent: @Composable (() -> Unit)? = null,
    ) {
      ItemContentFlow {
        DisplayVersion(toolDescription)
        // When trailingContent is null, only the version is shown.
        trailingContent?.invoke()
      }
    }
  }
}
