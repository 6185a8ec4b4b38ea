/*
 * Exposes a remote disk usage service as the leftover IDE directories view model. The state starts
 * as an empty view state and switches to the service's leftover tool list once it arrives, with
 * each remote entry converted into a local tool record. The clean actions start coroutines in the
 * environment scope and return at once. Opening a path in a file manager is not available here.
 */
package com.jetbrains.toolbox.viewmodel.diskUsage.remote

import com.jetbrains.toolbox.agent.network.mappers.toDto
import com.jetbrains.toolbox.agent.network.mappers.toLeftoverTool
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.diskUsage.LeftoverTool
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import okio.Path

class RemoteLeftoverIDEDirectoriesViewModel(
    private val diskUsageService: DiskUsageService,
    private val envCoroutineScope: CoroutineScope,
    private val publishCoroutineScope: CoroutineScope,
) : LeftoverIDEDirectoriesViewModel {
    // The remote tool list is shared as a state flow in the publish scope, then mapped to the view state
    override val state: StateFlow<LeftoverIDEDirectoriesViewState> = createFromSuspending(envCoroutineScope, LeftoverIDEDirectoriesViewState(null, emptyList())) {
        // The suspending stateIn waits for the service's first emission, so until then the state
        // keeps the empty initial view state given to createFromSuspending.
        diskUsageService.getLeftoverTools().stateIn(publishCoroutineScope).mapState {
            LeftoverIDEDirectoriesViewState(
                null,
                tools = it.map { toolWithInfo ->
                    LeftoverIDEDirectoriesViewState.ToolWithInfo(
                        tool = toolWithInfo.tool.toLeftoverTool(),
                        paths = toolWithInfo.paths,
                        totalSize = FileSize(toolWithInfo.totalSize),
                        lastModifiedAt = toolWithInfo.lastModifiedAt
                    )
                }
            )
        }
    }

    /**
     * Returns before the remote cleanup finishes, because the service call runs in a coroutine in
     * the environment scope.
     */
    override fun cleanLeftoverDirectories(leftoverTool: LeftoverTool, eventGenerator: FusEnums.UIGenerator) {
        launchInEnvScope {
            diskUsageService.cleanLeftoverDirectories(leftoverTool.toDto())
        }
    }

    override fun cleanAllLeftoverDirectories(eventGenerator: FusEnums.UIGenerator) {
        launchInEnvScope {
            diskUsageService.cleanAllLeftoverDirectories()
        }
    }

    /**
     * Every call throws IllegalStateException through error().
     */
    override fun openInFileManager(path: Path): Nothing = methodIsNotSupported()

    private fun methodIsNotSupported(): Nothing = error("method is not supported")

    /**
     * Launches with the scope's own context, so cancelling the environment scope also cancels any
     * cleanup still running.
     */
    private fun launchInEnvScope(block: suspend CoroutineScope.() -> Unit) {
        envCoroutineScope.launch(block = block)
    }
}
