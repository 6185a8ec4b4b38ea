package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

/**
 * Renders a tool's title row. With no vendor, secondaryName is null, so no "by" line is passed.
 */
internal class ToolTitleContent(
    private val toolState: InstalledToolViewState,
    private val i18n: I18n
) {

    @Composable
    operator fun invoke(titleModifier: Modifier) {
        ItemTitle(
            name = toolState.name,
            modifier = titleModifier,
            secondaryName = toolState.vendor?.let { i18n.tr("by {{vendor}}", "vendor" to it) },
            isTitleIconVisible = toolState.isToolTitleIconVisible(),
            titleIconContent = getTitleIconContent { iconDescription: String ->
                ToolTitleContextHelp(
                    message = "${toolState.toolTitleIconTooltipText(i18n)} [url]${toolState.helpUrl()}|${i18n.tr("Learn more")}[/url]",
                    contentDescription = iconDescription
                )
            }
        )
    }
}
