/*
 * Renders the available-tools section as a collapsible column: ToolsListAvailableToolsColumn
 * builds the header, and the body shows exactly one of four states. The class is a composable
 * function value whose inputs are fixed at construction, so a caller can hold it and invoke it
 * later. Whether the column is expanded follows finalAvailableToolsVisibility, and a header click
 * calls hideAvailableTools. The togglingState and landOnAvailableTools states are shared with
 * ToolsListFadeInOut, which receives them unchanged.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.HighlightedElement
import org.jetbrains.crystal.animations.land
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.theme.CrystalPalette

class ToolsListAvailableToolsContent(
    private val i18n: I18n,
    private val hideAvailableTools: () -> Unit,
    private val filteredAvailableTools: List<AvailableToolViewState>,
    private val tbeWarningVisible: Boolean,
    private val finalAvailableToolsVisibility: State<Boolean>,
    private val toolsListViewModel: ToolsListViewModel,
    private val internalSettings: InternalSettings,
    private val landOnAvailableTools: MutableState<Boolean>,
    private val togglingState: MutableState<Boolean>,
    private val availableToolsLoading: Boolean,
    private val connectedToTbe: Boolean,
    private val highlightedElement: HighlightedElement,
    private val onToolInstalling: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The animation callbacks make togglingState false while an expand or collapse animation
        // runs and true once it finishes. Its value is read on recomposition by whatever else
        // holds this state.
        CollapsibleColumn(
            titleContent = {
                with(ToolsListAvailableToolsColumn(
                    filteredAvailableTools = filteredAvailableTools,
                    tbeWarningVisible = tbeWarningVisible,
                    finalAvailableToolsVisibility = finalAvailableToolsVisibility,
                    i18n = i18n,
                    hideAvailableTools = hideAvailableTools,
                    toolsListViewModel = toolsListViewModel,
                    internalSettings = internalSettings,
                )) { invoke() }
            },
            accessibleContent = i18n.tr("List of available tools"),
            modifier = Modifier.let {
                // The land modifier is applied first, so a column can be both landed and framed.
                // When landOnAvailableTools is false, the incoming modifier passes through
                // untouched.
                val probablyLanded = if (landOnAvailableTools.value) it.land(true) else it
                // Local toolbox fed from a non-production source gets a red frame
                if (!toolsListViewModel.isRemote && internalSettings.toolFeedSource != ToolFeedSource.PRODUCTION) {
                    // The red frame is 2 dp wide, and its rounded corners use one crystal unit.
                    probablyLanded.border(
                        2.dp,
                        CrystalPalette.Statuses.red.current,
                        RoundedCornerShape(1.unit),
                    )
                } else {
                    probablyLanded
                }
            },
            expandedContent = {
                Box {
                    // All four visibility conditions are checked in priority order: TBE warning,
                    // then loading, then empty list, then non-empty list. Because of this order,
                    // exactly one child is visible in the Box at any time. For example, with no
                    // warning, loading finished and three filtered tools, only the fourth
                    // condition is true and only the list fades in.
                    FadeInOut(tbeWarningVisible) {
                        TbeWarning()
                    }
                    FadeInOut(!tbeWarningVisible && availableToolsLoading) {
                        ToolsLoadingMessage()
                    }
                    FadeInOut(!tbeWarningVisible && !availableToolsLoading && filteredAvailableTools.isEmpty()) {
                        NoAvailableToolsWarning(connectedToTbe = connectedToTbe)
                    }
                    FadeInOut(!tbeWarningVisible && !availableToolsLoading && filteredAvailableTools.isNotEmpty()) {
                        // This receives the same togglingState and landOnAvailableTools instances
                        // used by this column, so changes made on either side are seen by both.
                        ToolsListFadeInOut(
                            filteredAvailableTools = filteredAvailableTools,
                            highlightedElement = highlightedElement,
                            toolsListViewModel = toolsListViewModel,
                            onToolInstalling = onToolInstalling,
                            togglingState = togglingState,
                            landOnAvailableTools = landOnAvailableTools,
                        )
                    }
                }
            },
            expanded = finalAvailableToolsVisibility.value,
            onHeaderClick = hideAvailableTools,

            onAnimationEnd = { togglingState.value = true },
            onAnimationStart = { togglingState.value = false },
        )
    }
}
