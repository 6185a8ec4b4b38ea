/*
 * Exposes the frontend-tool cleanup state and the delete actions that act on it. The state
 * pipeline reads the tool manager's model, narrows it to client channels and drops repeated sets.
 * It then computes sizes and times for each emission. Delete actions launch a coroutine in the
 * shared scope that logs a usage event first and then uninstalls channels taken from the current
 * state value.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewModel
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path

class FrontendToolCleanupViewModelImpl(
    private val toolManager: ToolManager,
    private val statisticsManager: StatisticsManager,
    internal val fileSystem: FileSystem,
    internal val scope: CoroutineScope,
) : FrontendToolCleanupViewModel {
    override val state: StateFlow<FrontendToolCleanupViewState> = flow {
        // distinctUntilChanged compares sets of data-class values. Sizes are recomputed only when
        // channels are added or removed, or when a channel's id, name, version or paths change.
        ChannelDataFlow(toolManager.model)
            .distinctUntilChanged()
            .collect(ClientsCollector(this, this@FrontendToolCleanupViewModelImpl))
    }
        .stateIn(scope, SharingStarted.Lazily, FrontendToolCleanupViewState(listOf()))

    override fun deleteFrontendTool(frontendTool: FrontendToolCleanupViewState.FrontendTool, eventGenerator: FusEnums.UIGenerator) {
        scope.launch {
            statisticsManager.logger.logVararg(Fus.Counters.UI.frontendToolsCleanup) {
                action = FusEnums.UIAction.DELETE
                generator = eventGenerator
                version = frontendTool.version
            }

            // The event is logged even when the tool is missing from the latest state, and in that
            // case nothing is uninstalled.
            if (state.value.tools.find { it.channelId == frontendTool.channelId } != null) {
                toolManager.uninstall(frontendTool.channelId)
            }
        }
    }

    override fun deleteAllFrontendTools(eventGenerator: FusEnums.UIGenerator) {
        scope.launch {
            statisticsManager.logger.logVararg(Fus.Counters.UI.frontendToolsCleanup) {
                action = FusEnums.UIAction.DELETE
                generator = eventGenerator
                all = true
            }

            // Uninstalls every tool in the state snapshot read at this point, one after another.
            state.value.tools.map {
                toolManager.uninstall(it.channelId)
            }
        }
    }

    /**
     * Value equality of this data class is what lets the Set and distinctUntilChanged treat
     * identical channel entries as equal.
     */
    internal data class ChannelData(
        val channelId: ChannelId,
        val toolName: String,
        val version: BuildNumber,
        val installationPath: Path,
        val logsPath: Path?
    )
}
