/*
 * Builds the tools list body by passing list data, visibility states, managers and callbacks to
 * ToolsListColumnContent inside a TraversableColumn that puts one unit of spacing between
 * children. ToolsListColumnContent is first called with those arguments, and the value it returns
 * is then applied to the column's receiver scope. Several list and filter values also go to
 * TraversableColumn as positional arguments before the named spacing argument.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.traversal.TraversableColumn

/**
 * Because the body is an expression, the function returns whatever TraversableColumn returns. Only
 * finalAvailableToolsVisibility has its value read here, so a change to that State recomposes this
 * function. The other State parameters are handed on unread.
 */
@Composable
internal fun ToolsListContent(
    installedTools: List<InstalledToolViewState>,
    filteredAvailableSubscriptions: List<SubscriptionViewState>,
    filteredAvailableTools: List<AvailableToolViewState>,
    filter: String,
    finalAvailableToolsVisibility: State<Boolean>,
    shownInstalledTools: List<InstalledToolViewState>,
    filterDependentAvailableToolsVisibility: MutableState<Boolean?>,
    scope: CoroutineScope,
    storageManager: StorageManager,
    availableTools: State<DisplayedAvailable?>,
    i18n: I18n,
    statisticsManager: StatisticsManager,
    toolsListViewModel: ToolsListViewModel,
    allowReordering: Boolean,
    listIsFiltered: Boolean,
    onToolLaunching: () -> Unit,
    onToolLaunched: () -> Unit,
    remoteEnvironmentId: DevEnvironmentId?,
    onToolInstalling: () -> Unit,
    currentlyOpening: State<Set<ChannelId>>,
    newUninstallingToolState: MutableState<NewToolUninstallInfo?>,
    filterDependentAvailableSubscriptionsVisibility: MutableState<Boolean?>,
    finalAvailableSubscriptionsVisibility: State<Boolean>,
    settings: State<SelfSettings>,
    tbeWarningVisible: Boolean,
    availableToolsLoading: Boolean,
    connectedToTbe: Boolean
) = TraversableColumn(
    9,
    // keys that reset the column's traversal state
    installedTools,
    filteredAvailableSubscriptions,
    finalAvailableToolsVisibility.value,
    filteredAvailableTools,
    finalAvailableToolsVisibility.value,
    filter,
    verticalArrangement = Arrangement.spacedBy(1.unit)
) {
    // The arguments are positional and follow a different order from this function's parameters.
    // For example, shownInstalledTools goes first while installedTools goes tenth, so a change to
    // either signature must keep the two orders matched. The trailing (this) passes the column
    // lambda's receiver to the value the call returns.
    ToolsListColumnContent(
        shownInstalledTools,
        filteredAvailableSubscriptions,
        filter,
        filteredAvailableTools,
        filterDependentAvailableToolsVisibility,
        scope,
        storageManager,
        availableTools,
        i18n,
        installedTools,
        statisticsManager,
        toolsListViewModel,
        allowReordering,
        listIsFiltered,
        onToolLaunching,
        onToolLaunched,
        remoteEnvironmentId,
        onToolInstalling,
        currentlyOpening,
        newUninstallingToolState,
        filterDependentAvailableSubscriptionsVisibility,
        finalAvailableSubscriptionsVisibility,
        settings,
        tbeWarningVisible,
        finalAvailableToolsVisibility,
        availableToolsLoading,
        connectedToTbe
    )(this)
}
