/*
 * Turns the disk usage manager's leftover IDE directory data into a view state and forwards delete
 * and open requests. The state is mapped from diskUsageManager.state, so every recomputation of
 * disk usage, including the refresh launched at construction and those following cleanups, reaches
 * the UI through it. Both cleanup methods log a usage event and then delete inside a coroutine on
 * the given scope, returning to the caller at once. openInFileManager instead logs and opens the
 * path on the calling thread.
 */
package com.jetbrains.toolbox.viewmodel.diskUsage.local

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.io.sum
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.diskUsage.LeftoverTool
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class LocalLeftoverIDEDirectoriesViewModel(
    private val diskUsageManager: DiskUsageManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val statisticsManager: StatisticsManager,
    private val scope: CoroutineScope
) : LeftoverIDEDirectoriesViewModel {

    init {
        scope.launch {
            diskUsageManager.update(false)
        }
    }

    /**
     * Read once and reused for every state emitted below.
     */
    private val fileManagerName: String? by lazy { osIntegrationManager.fileManagerName }

    /**
     * Each tool's sizes are summed and its newest directory time taken, e.g. directories of 2 MB
     * and 3 MB give 5 MB. A tool with an empty directory list gets DISTANT_PAST, so it sorts
     * first; the list runs from least to most recently modified.
     */
    override val state: StateFlow<LeftoverIDEDirectoriesViewState> = diskUsageManager.state.mapState { diskUsage ->
        LeftoverIDEDirectoriesViewState(
            fileManagerName,
            diskUsage.leftoverIDEDirectories.entries
                .map { (tool, directories) ->
                    LeftoverIDEDirectoriesViewState.ToolWithInfo(
                        tool = tool,
                        paths = directories.map { it.path.toString() },
                        totalSize = directories.map { it.size }.sum(),
                        lastModifiedAt = directories.maxOfOrNull { it.lastModifiedAt } ?: Instant.DISTANT_PAST
                    )
                }
                .sortedBy { it.lastModifiedAt }
        )
    }

    override fun cleanLeftoverDirectories(leftoverTool: LeftoverTool, eventGenerator: UIGenerator) {
        scope.launch {
            statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                this.action = UIAction.DELETE
                this.generator = eventGenerator
                this.tool = leftoverTool.toolId
                // The version string is wrapped in BuildNumber for the event.
                this.version = BuildNumber(leftoverTool.version)
            }
            // The event is logged before deletion, so it is recorded even if the cleanup fails.
            diskUsageManager.cleanUpLeftoverDirectories(leftoverTool)
        }
    }

    override fun cleanAllLeftoverDirectories(eventGenerator: UIGenerator) {
        scope.launch {
            statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                this.action = UIAction.DELETE
                this.generator = eventGenerator
                this.all = true
            }
            diskUsageManager.cleanUpLeftoverDirectories()
        }
    }

    override fun openInFileManager(path: Path) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
            this.action = UIAction.SHOW
            // The generator is always MOUSE here, whatever element triggered the call.
            this.generator = UIGenerator.MOUSE
        }

        Logger.debug("Opening file manager for $path")
        osIntegrationManager.openPath(path)
    }
}
