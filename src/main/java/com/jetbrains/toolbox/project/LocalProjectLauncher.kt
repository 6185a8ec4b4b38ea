/*
 * Launches local projects in IDE tools: a filesystem project opens by its path in an installed
 * channel's tool, and a VCS repository goes to an installed tool as a git checkout URI. Asking for
 * a tool that is not installed ends in ToolNotInstalledException. Both installed paths look up the
 * channel in the tool manager's current model and await the launch before returning.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem

class LocalProjectLauncher(
    private val toolLaunchManager: ToolLaunchManager,
    private val toolManager: ToolManager,
    private val availableToolFlow: StateFlow<AvailableTools>,
    private val fileSystem: FileSystem,
) : ProjectLauncher {
    /**
     * Every project type except RemoteProject counts as launchable.
     */
    override fun canLaunch(project: Project): Boolean = (project is RemoteProject).not()

    override suspend fun launch(project: Project, launchMethod: LaunchMethod) {
        // Any other launch method type, or a project that is neither a FileSystemProject nor a
        // VcsRepository, returns without doing anything.
        if (launchMethod is InstalledToolOpenProject) {
            when (project) {
                is FileSystemProject -> {
                    openWithInstalled(
                        project = project,
                        installedToolOpenProject = launchMethod,
                    )
                }

                is VcsRepository -> {
                    cloneWithInstalled(
                        project = project,
                        installedToolOpenProject = launchMethod,
                    )
                }

                else -> return
            }
        } else if (launchMethod is AvailableToolInstallAndOpenProject) {
            // The exception label prefers the stable build's tool name followed by its version
            // name; if there is no ToolWithVersions entry or no stable build, it falls back to the
            // raw tool id value.
            val toolName = availableToolFlow.value.tools[launchMethod.toolId].let {
                when (it) {
                    is ToolWithVersions -> it.stableToolBuild?.let { stableToolBuild ->
                        "${stableToolBuild.tool.name} ${stableToolBuild.version.name}"
                    } ?: run {
                        launchMethod.toolId.value
                    }

                    else -> launchMethod.toolId.value
                }
            }

            throw ToolNotInstalledException(
                toolName = toolName
            )
        }
    }

    private suspend fun openWithInstalled(
        project: FileSystemProject,
        installedToolOpenProject: InstalledToolOpenProject,
    ) {
        // The path is checked before the channel is resolved, so a missing path fails even when
        // the channel is also unknown.
        if (fileSystem.exists(project.path).not()) {
            throw ProjectPathDoesNotExistException(
                project.id,
                project.path
            )
        }

        val channelId = installedToolOpenProject.channelId
        val liveChannel = toolManager.model.value[channelId]
        // A channel id that is absent from the model makes error throw IllegalStateException.
        val appType = liveChannel?.tool?.toolId ?: error("Channel $channelId not found")
        toolLaunchManager.launchTool(channelId, appType, project.path.toString()).await()
    }

    private suspend fun cloneWithInstalled(
        project: VcsRepository,
        installedToolOpenProject: InstalledToolOpenProject,
    ) {
        val channelId = installedToolOpenProject.channelId
        val liveChannel = toolManager.model.value[channelId]
        val appType = liveChannel?.tool?.toolId ?: error("Channel $channelId not found")
        // Instead of a path, the tool gets a checkout URI that carries the repository clone URL
        // and names the Git plugin as required.
        toolLaunchManager.launchTool(
            channelId, 
            appType,
            "jetbrains://idea/checkout/git?checkout.repo=${project.cloneUrl}&idea.required.plugins.id=Git4Idea"
        ).await()
    }
}
