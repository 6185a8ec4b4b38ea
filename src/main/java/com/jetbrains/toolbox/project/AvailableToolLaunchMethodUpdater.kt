/*
 * Turns the managed-tool sources of file-system projects and Fleet workspaces into launch methods
 * for tools present in the current AvailableTools state. getLaunchMethods keeps only
 * ManagedToolProjectSource entries and passes them to managedToolSourcesToLaunchMethods, which
 * emits at most one method per distinct tool id.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.AvailableTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class AvailableToolLaunchMethodUpdater(
    override val externalStateFlow: StateFlow<AvailableTools>,
    coroutineScope: CoroutineScope,
) : LaunchMethodUpdater<AvailableTools>(coroutineScope) {

    override val order = 3

    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: AvailableTools,
    ): List<LaunchMethodWithPriority> {
        // Any other project kind, or a project with no managed-tool sources, yields an empty list.
        return if (project is FileSystemProject || project is FleetWorkspace) {
            val toolSources = sources.filterIsInstance<ManagedToolProjectSource>()
            if (toolSources.isNotEmpty()) managedToolSourcesToLaunchMethods(
                toolSources,
                availableTools = externalState,
            ) else emptyList()
        } else {
            emptyList()
        }
    }

    private fun managedToolSourcesToLaunchMethods(
        toolSources: Collection<ManagedToolProjectSource>,
        availableTools: AvailableTools,
    ): List<LaunchMethodWithPriority> {
        // Two sources with the same toolId give one method, whose id is install-<toolId>.
        return toolSources
            .map { it.toolId }
            .toSet() // avoid duplicates
            .mapNotNull { toolId ->
                val tool = availableTools.tools[toolId] ?: return@mapNotNull null
                LaunchMethodWithPriority(
                    AvailableToolInstallAndOpenProject(
                        LaunchMethodId("install-$toolId"),
                        toolId,
                    ),
                    LaunchMethodPriority(
                        type = LaunchMethodPriority.Type.OTHER,
                        tieBreaker = tool.tool.orderValue.toLong(),
                    ),
                )
            }
    }
}
