/*
 * Renders an installed tool's title row with its name, an optional localized vendor line and an
 * optional help icon whose tooltip links to the tool's help page.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

internal class ToolTitleContent(
    private val toolState: InstalledToolViewState,
    private val i18n: I18n
) {

    @Composable
    operator fun invoke(titleModifier: Modifier) {
        ItemTitle(
            title = toolState.name,
            modifier = titleModifier,
            description = toolState.vendor?.let { i18n.tr("by {{vendor}}", "vendor" to it) },
            displayIcon = toolState.isToolTitleIconVisible(),
            icon = getTitleIconContent { iconDescription: String ->
                ToolTitleContextHelp(
                    text = "${toolState.toolTitleIconTooltipText(i18n)} [url]${toolState.helpUrl()}|${i18n.tr("Learn more")}[/url]",
                    iconDescription = iconDescription
                )
            }
        )
    }
}
