/*
 * Builds the installed-tools section: a heading that counts every installed tool, then a
 * reorderable column holding only the tools currently shown. Whether dragging is allowed is worked
 * out once and passed both to the ReorderableColumn and to the rows, so the container and each row
 * agree on it. A finished drag is handed to toolsListViewModel.reorderTools.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.dragAndDrop.ReorderableColumn

/**
 * The installed tools section: the "Installed" heading, then the shown tools. They can be dragged
 * into a new order only while the list is not filtered, so that a row's index is its place among
 * all [installedTools].
 */
@Composable
internal fun InstalledToolsSection(
    i18n: I18n,
    filter: String,
    installedTools: List<InstalledToolViewState>,
    statisticsManager: StatisticsManager,
    toolsListViewModel: ToolsListViewModel,
    allowReordering: Boolean,
    listIsFiltered: Boolean,
    shownInstalledTools: List<InstalledToolViewState>,
    scope: CoroutineScope,
    onToolLaunching: () -> Unit,
    onToolLaunched: () -> Unit,
    remoteEnvironmentId: DevEnvironmentId?,
    onToolInstalling: () -> Unit,
    currentlyOpening: State<Set<ChannelId>>,
    newUninstallingToolState: MutableState<NewToolUninstallInfo?>,
) {
    // All three conditions must hold. For example, allowReordering true and listIsFiltered false
    // with a filter of "id" still gives false, because the filter text is not empty.
    val reorderingEnabled = allowReordering && !listIsFiltered && filter.isEmpty()
    Column {
        // The count is the size of installedTools, not of the shown subset, so a filtered list
        // still reports the full number; indicators appear only while the list is filtered.
        ColumnHeader(count = installedTools.size, displayIndicators = listIsFiltered) {
            // The heading text is translated through the i18n passed in, not read from the
            // composition.
            Text(i18n.tr("Installed"))
        }
        // The reorder callback is a function reference, so each drop goes straight to the view
        // model.
        ReorderableColumn(onReorder = toolsListViewModel::reorderTools, enabled = reorderingEnabled) {
            // ToolsListInstalledTools returns a composable lambda that is called at once with this
            // ReorderableColumn receiver, so the rows are emitted inside the reorderable scope.
            ToolsListInstalledTools(
                shownInstalledTools,
                toolsListViewModel,
                reorderingEnabled,
                onToolLaunching,
                scope,
                statisticsManager,
                onToolLaunched,
                remoteEnvironmentId,
                onToolInstalling,
                currentlyOpening,
                newUninstallingToolState,
            )(this)
        }
    }
}
