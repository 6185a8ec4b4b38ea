/*
 * Finds an already-installed tool that matches one of the requested application types and is at
 * least a minimum build, or installs the first matching available stable build, and reports
 * progress as a cold Flow. Each collection emits Started, then scans the channels in the tool
 * manager's state and waits for each matching channel to settle before judging its build. If none
 * qualifies, the code installs the first suitable stable build from the available-tools snapshot
 * and waits for that channel to settle. Every run ends with one TerminalToolInstallationState:
 * InstalledOrFound, NotFound or Failed.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import org.tinylog.kotlin.Logger

class EducationalToolManager(
    private val toolManager: ToolManager,
    private val availableTools: StateFlow<AvailableTools>,
    private val coroutineScope: CoroutineScope,
) {

    /**
     * Looks for installed and compatible [compatibleToolIds] and installs a suitable one if not found.
     * If existed but have version less than [minVersion] will start installation.
     * @param compatibleToolIds the tools to look for and install if not found
     * @param minVersion the minimum version of the tool for being compatible
     * @return [ToolInstallationState] with details about installation process
     */
    fun findSuitableToolOrInstall(
        compatibleToolIds: List<ApplicationType>,
        minVersion: BuildNumber,
    ): Flow<ToolInstallationState> =
        flow {
            // The flow is cold, so each collector runs a fresh search and may start its own
            // installation.
            findSuitableToolOrInstall(compatibleToolIds, minVersion)
        }


    private suspend fun FlowCollector<ToolInstallationState>.findSuitableToolOrInstall(
        compatibleToolIds: List<ApplicationType>,
        minVersion: BuildNumber
    ) {
        Logger.info("Try looking for already installed tools with at least $minVersion version")
        emit(Started)

        // The outer loop follows compatibleToolIds, so channels of earlier types are awaited and
        // accepted first.
        val installedSuitableTools: MutableList<Deferred<ChannelStatus?>> = mutableListOf()
        for(type in compatibleToolIds) {
            for((channelId, stateFlow) in toolManager.state) {
                val state = stateFlow.value
                if(state.tool.toolId == type) {
                    // These waits run in the injected scope rather than the collector's, so they
                    // outlive cancellation of the collector unless the finally block cancels them.
                    installedSuitableTools.add(coroutineScope.async {
                        waitForStableState(channelId)
                    })
                }
            }
        }

        try {
        for(deferredTool in installedSuitableTools) {
            // Null means the channel was no longer in the tool manager's state when the wait
            // began.
            val channelStatus = deferredTool.await()?: continue

            val channelId = channelStatus.channelId
            val channelState = channelStatus.channelState

            // A channel that settles as Terminal is skipped, and the next candidate is awaited.
            if(channelState is ChannelState.Idle) {
                val installedTool = channelState.tool

                val installedToolId = "${installedTool.toolId.toString()} (${installedTool.buildNumber})"

                // A build below the minimum is not reported; for example, with a minimum of
                // 2024.1, a settled 2023.3 is passed over in favour of the next candidate.
                if(installedTool.buildNumber < minVersion) {
                    Logger.info("$installedToolId is already installed but its version less than $minVersion")
                    continue
                }
                Logger.info("Installed suitable tool is found: $installedToolId")

                emit(InstalledOrFound(
                    InstalledToolInfo(
                        channelId = channelId,
                        tool = installedTool,
                        installed = false
                    )
                ))
                // Returning here skips installation; the finally block still cancels the remaining
                // waits.
                return
            }
        }
        } finally {
            // Cancels the waits left unconsumed after an early return or a failure so they do not
            // keep suspending in the shared scope.
            installedSuitableTools.forEach { it.cancel() }
        }
        Logger.info("Already installed suitable tool is not found")
        installAndWait(compatibleToolIds, minVersion)
    }

    private suspend fun FlowCollector<ToolInstallationState>.installAndWait(
        applicationType: List<ApplicationType>,
        minVersion: BuildNumber
    ) {
        // Reads the available-tools value once, so later updates do not affect this run.
        val availableTools = availableTools.value.tools

        // Only each type's stable build is compared: with types [A, B], a minimum of 2024.1, A
        // stable at 2023.3 and B stable at 2024.2, B is chosen.
        val latestTool: ToolWithVersions? = applicationType
            .mapNotNull { type ->
                availableTools[type]
            }
            .find { tool ->
                tool.stableToolBuild.build.id >= minVersion
            }

        if(latestTool == null) {
            Logger.info("Failed to find tool to install with at least `$minVersion` version")
            emit(NotFound)
            return
        }

        val latestToolBuild = latestTool.stableToolBuild
        val latestVer = latestToolBuild.build.id
        val toolId = "${latestTool.tool.applicationType.toString()} ($latestVer)"
        Logger.info("Try installing $toolId")

        emit(Installing(build = latestToolBuild))

        val toolChannelId =
            toolManager.install(latestToolBuild, InstallSource.InstalledAutomatically)

        // Suspends until the new channel is Idle or Terminal, so this step can wait as long as the
        // install takes.
        val finalState = waitForStableState(toolChannelId)
        // A Terminal result or a missing channel becomes null and is reported as Failed.
        val installedTool = finalState?.channelState as? ChannelState.Idle

        if (installedTool == null) {
            Logger.info("Failed to install $toolId")
            emit(Failed)
            return
        }

        Logger.info("$toolId is successfully installed")
        emit(InstalledOrFound(InstalledToolInfo(
            channelId = toolChannelId,
            tool = installedTool.tool,
            installed = true
        )))
    }

    private suspend fun waitForStableState(channelId: ChannelId): ChannelStatus? {
        val flow = toolManager.state[channelId] ?: return null
        // first checks the current value before suspending, so a channel that has already settled
        // returns immediately.
        val stableState = flow.first { state ->
            state is ChannelState.Idle || state is ChannelState.Terminal
        }
        return ChannelStatus(channelId = channelId, stableState)
    }

    private data class ChannelStatus(
        val channelId: ChannelId,
        val channelState: State,
    )

    data class InstalledToolInfo(
        val channelId: ChannelId,
        val tool: InstalledTool,
        val installed: Boolean
    )

    /**
     * Started is always emitted first, and Installing is emitted only on the install path.
     */
    sealed interface ToolInstallationState

    data object Started : ToolInstallationState

    /**
     * Each run emits exactly one of these states as its last value.
     */
    sealed interface TerminalToolInstallationState : ToolInstallationState

    data class InstalledOrFound(
        val info: InstalledToolInfo
    ) : TerminalToolInstallationState

    data object NotFound : TerminalToolInstallationState

    data class Installing(
        val build: ToolBuild
    ) : ToolInstallationState

    data object Failed : TerminalToolInstallationState
}
