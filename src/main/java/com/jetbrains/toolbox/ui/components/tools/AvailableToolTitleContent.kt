/*
 * Renders an available tool's title row with its name, an optional translated vendor line and an
 * optional help icon whose tooltip ends with a translated learn-more link.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState

internal class AvailableToolTitleContent(
    private val availableTool: AvailableToolViewState,
    private val i18n: I18n
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(titleModifier: Modifier) {
        // When vendor is null, the let yields null and no description is shown; otherwise the
        // vendor value fills the {{vendor}} placeholder of the translated string.
        ItemTitle(
            title = availableTool.name,
            modifier = titleModifier,
            description = availableTool.vendor?.let { i18n.tr("by {{vendor}}", "vendor" to it) },
            displayIcon = availableTool.isToolTitleIconVisible(),
            icon = getTitleIconContent { iconDescription ->
                ToolTitleContextHelp(
                    text = availableTool.toolTitleIconTooltipText(i18n) +
                            " [url]${availableTool.helpUrl()}|" +
                            "${i18n.tr("Learn more")}[/url]",
                    iconDescription = iconDescription
                )
            }
        )
    }
}
