/*
 * Builds, from the user's ordered tool list, the list of installed Fleet channels. The base
 * LaunchMethodUpdater passes that list as externalState to getLaunchMethods, which returns one
 * ranked launch method per channel for a Fleet workspace.
 */
package com.jetbrains.toolbox.project.fleet

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.FleetWorkspace
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.InstalledToolProjectSource
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.LaunchMethodPriority
import com.jetbrains.toolbox.project.LaunchMethodUpdater
import com.jetbrains.toolbox.project.LaunchMethodWithPriority
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.util.getOrderedTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Fleet workspaces open in the installed Fleet channels: the channel that last opened the workspace
 * ranks as used, every other installed Fleet as a similar method, in the user's tool order.
 */
class FleetLaunchMethodUpdater(
    toolManager: ToolManager,
    settingsManager: SettingsManager,
    coroutineScope: CoroutineScope,
) : LaunchMethodUpdater<List<ChannelId>>(coroutineScope) {

    override val order: Int = 4

    /**
     * Lazy, so the mapped flow is built on first read instead of during construction. It keeps the
     * order that getOrderedTools gives and keeps only the channel ids of Fleet tools.
     */
    override val externalStateFlow: StateFlow<List<ChannelId>> by lazy {
        toolManager.getOrderedTools(settingsManager).mapState { tools ->
            tools.filter { it.second.tool.toolId == WellKnownApplications.fleet }.map { it.first }
        }
    }

    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: List<ChannelId>,
    ): List<LaunchMethodWithPriority> {
        // Other project kinds get no Fleet launch methods.
        if (project !is FleetWorkspace) return emptyList()
        // Maps each channel to its last interaction in epoch seconds. If two sources share a
        // channel, associate keeps the later one in the collection.
        val used = sources.filterIsInstance<InstalledToolProjectSource>().associate { it.channelId to it.lastInteraction.epochSeconds }
        // For example, channels [a, b, c] with only b used at 500 give b USED with 500, a
        // SIMILAR_METHOD_USED with 3, and c with 1. So the earlier a channel comes in the tool
        // order, the larger its value.
        return externalState.mapIndexed { index, channelId ->
            val priority = used[channelId]?.let { LaunchMethodPriority(LaunchMethodPriority.Type.USED, it) }
                ?: LaunchMethodPriority(LaunchMethodPriority.Type.SIMILAR_METHOD_USED, (externalState.size - index).toLong())
            // The method id embeds the channel id's string form, so two channels get different ids
            // whenever their ids print differently.
            LaunchMethodWithPriority(InstalledToolOpenProject(LaunchMethodId("open-$channelId"), channelId), priority)
        }
    }
}
