/*
 * Builds the header of the available-tools column by passing a tool count, an indicator flag and a
 * "new" flag to ColumnHeader, with a ToolsListHideButton in its content slot. That button in turn
 * shows ToolsListAvailableToolsTitle, so the view model, settings and i18n given here are only
 * forwarded down that chain.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

internal class ToolsListAvailableToolsColumn(
    private val filteredAvailableTools: List<AvailableToolViewState>,
    private val tbeWarningVisible: Boolean,
    private val finalAvailableToolsVisibility: State<Boolean>,
    private val i18n: I18n,
    private val hideAvailableTools: () -> Unit,
    private val toolsListViewModel: ToolsListViewModel,
    private val internalSettings: InternalSettings
) {
    @Composable
    operator fun RowScope.invoke() {
        // True if at least one tool has a freshness period that is both fresh and still Unseen,
        // and a missing period counts as false. Example: periods [null, fresh+Seen, fresh+Unseen]
        // give true, and an empty list gives false.
        val showFreshnessDot = filteredAvailableTools.any { viewState ->
            viewState.freshnessPeriod?.let { freshnessData ->
                freshnessData.isFresh() && freshnessData.freshness == Freshness.Unseen
            } ?: false
        }
        // Indicators show only when the column is collapsed and the tbe warning is hidden:
        // visibility false with warning false gives true, and any other pair gives false.
        ColumnHeader(
            count = filteredAvailableTools.size,
            displayIndicators = !finalAvailableToolsVisibility.value && !tbeWarningVisible,
            new = showFreshnessDot,
            content = {
                ToolsListHideButton(
                    i18n = i18n,
                    hideAvailableTools = hideAvailableTools,
                    finalAvailableToolsVisibility = finalAvailableToolsVisibility,
                    toolsListViewModel = toolsListViewModel,
                    internalSettings = internalSettings
                )()
            }
        )
    }
}
