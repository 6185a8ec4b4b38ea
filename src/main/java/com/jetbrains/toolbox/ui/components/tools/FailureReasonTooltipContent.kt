/*
 * Renders a tool-update failure notice whose text comes from the tooltip's getMessage function,
 * applied to the supplied instant.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.datetime.Instant

internal class FailureReasonTooltipContent(
    private val tooltip: InstalledToolViewState.UpdateItem.Companion.FailureReasonTooltip
) {
    @Composable
    operator fun invoke(instant: Instant) {
        // The tooltip must be the Dynamic variant; any other variant makes this cast throw.
        ToolUpdateFailedNotice(
            tooltip = (tooltip as InstalledToolViewState.UpdateItem.Companion.FailureReasonTooltip.Dynamic)
                .getMessage.invoke(instant)
        )
    }
}
