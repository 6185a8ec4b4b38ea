/*
 * Keeps a state flow of detected Fleet projects and rescans whenever the known Fleet sources
 * change, the recent-projects file changes, or a refresh is requested. Sources come from combining
 * installed Fleet channels with the Fleet entry in the available tools, and are stored in a shared
 * flow that the scan coroutines read. Each scan replaces the whole state, and collectLatest
 * cancels a running scan when a newer event arrives.
 */
package com.jetbrains.toolbox.project.fleet

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class FleetProjectDetector(
    fleetProjectScanner: FleetProjectScanner,
    availableTools: StateFlow<AvailableTools>,
    toolManager: ToolManager,
    fileSystemWatcher: FileSystemWatcher,
    projectRefreshTrigger: ProjectRefreshTrigger,
    coroutineScope: CoroutineScope,
) : ProjectDetector {
    private val _state = MutableStateFlow<Collection<DetectedProject>>(emptySet())

    override val state: StateFlow<Collection<DetectedProject>> = _state.asStateFlow()

    /**
     * Starts empty, so scans triggered by file or refresh events before the first combine emission
     * get no sources.
     */
    private val sources = MutableStateFlow<Collection<FleetSource>>(listOf())

    init {
        // Registers the recent-ships path so the file-event collector below can receive events for
        // it.
        fileSystemWatcher.watch(fleetProjectScanner.recentShips)

        coroutineScope.launch {
            // combine emits only after both flows have produced a value.
            availableTools.combine(toolManager.model) { available, installed ->
                installedFleetSources(installed) + availableFleetSources(available)
            }.collect {
                sources.value = it
            }
        }

        // Rescan when the recent projects file changes
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            fileSystemWatcher.events.collectLatest {
                if (it.file == fleetProjectScanner.recentShips) {
                    _state.value = fleetProjectScanner.scanSources(sources.value)
                }
            }
        }

        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            projectRefreshTrigger.events.collectLatest {
                _state.value = fleetProjectScanner.scanSources(sources.value)
            }
        }
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            sources.collectLatest {
                _state.value = fleetProjectScanner.scanSources(it)
            }
        }
    }

    /**
     * Yields one source per installed channel whose tool is Fleet, keyed by that channel's id.
     */
    private fun installedFleetSources(installed: Map<ChannelId, ChannelState>): List<FleetSource> {
        return installed.filterValues {
            it.tool.toolId == WellKnownApplications.fleet
        }.map { (key, value) ->
            FleetSource(key, value.tool.versionName)
        }
    }

    /**
     * Yields at most one source, with a null channel, or none when the available tools have no
     * Fleet entry.
     */
    private fun availableFleetSources(available: AvailableTools): List<FleetSource> {
        return listOfNotNull(available.tools[WellKnownApplications.fleet]?.let { FleetSource(null, it.stableVersionWithBuilds.version.majorVersion.name) })
    }
}
