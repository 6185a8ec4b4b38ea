/*
 * Builds the welcome-screen view state for one tool channel and forwards the screen's actions. The
 * state is recomputed whenever the tool manager's model or the project manager's state changes. It
 * is null when the channel is unknown or its tool is not installed. Dialog actions and project
 * launches run as coroutines in the supplied scope, so each call returns at once.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class WelcomeScreenModelImpl(
    private val channelId: ChannelId,
    private val toolManager: ToolManager,
    private val projectManager: ProjectManager,
    private val helper: ToolWelcomeScreenHelper,
    private val coroutineScope: CoroutineScope
): WelcomeScreenModel {

    /**
     * For example, a channel whose tool is not an InstalledTool maps to null, and so does a
     * channel with no entry in the tool model.
     */
    override val state: StateFlow<WelcomeScreenViewState?> =
        combineStates(toolManager.model, projectManager.state) { toolModel, projectModel ->
            val channelState = toolModel[channelId]
            if (channelState == null) {
                Logger.warn("Couldn't find meta for $channelId")
                return@combineStates null
            }

            val tool = channelState.tool as? InstalledTool
            if (tool == null) {
                Logger.warn("Tool in $channelId is not installed yet")
                return@combineStates null
            }

            val changeOptions = channelState.changeOptions
            // An update is offered only from Idle with ready-to-apply change options, while
            // skipping is also allowed while an update is pending.
            val canBeUpdated = channelState is ChannelState.Idle && channelState.changeOptions.isReadyToApply
            val canUpdateBeSkipped = channelState is ChannelState.Idle || channelState is ChannelState.UpdatePending

            val update = changeOptions.update
            val downgrade = changeOptions.downgrade

            // Only project-opening methods bound to this channel qualify, and when several match,
            // the first alone decides which projects are listed.
            val launchMethods = projectModel.launchMethods
                .filter { it is InstalledToolOpenProject && it.channelId == channelId }
            val method = launchMethods.firstOrNull()

            // Projects that can be opened with this channel's launch method
            val projectIds = if (method != null) {
                // Each entry maps a project id to its launch methods keyed by method id, and a
                // project qualifies when that map holds the chosen method's id.
                projectModel.launchMethodsForProjects.mapNotNull { (key, value) ->
                    if (value.containsKey(method.id)) key else null
                }
            } else emptyList()

            // Only file-system projects are shown, most recently modified first.
            val projects = projectModel.projects
                .filterIsInstance<FileSystemProject>()
                .filter { it.id in projectIds }
                .sortedByDescending { it.lastModified }

            WelcomeScreenViewState(tool.toolName, tool.versionName, tool.icon, update, downgrade, canBeUpdated, canUpdateBeSkipped, projects)
        }

    /**
     * The caller never waits for the dialog or sees its outcome, and any Throwable from the helper
     * is logged with the channel and dialog instead of being rethrown.
     */
    private fun showDialog(dialog: ToolWelcomeScreenHelper.WelcomeScreenDialog) {
        coroutineScope.launch {
            try {
                helper.showWelcomeScreenDialog(channelId.value, dialog)
            } catch (e: Throwable) {
                Logger.error(e, "Unable to launch tool (channelId=$channelId) for welcome screen dialog $dialog")
            }
        }
    }

    override fun createProject() {
        showDialog(ToolWelcomeScreenHelper.WelcomeScreenDialog.NewProject)
    }

    override fun openProject() {
        showDialog(ToolWelcomeScreenHelper.WelcomeScreenDialog.OpenProject)
    }

    override fun cloneFromVcs() {
        showDialog(ToolWelcomeScreenHelper.WelcomeScreenDialog.VcsCheckout)
    }

    override fun customizeIde() {
    }

    override fun plugins() {
        showDialog(ToolWelcomeScreenHelper.WelcomeScreenDialog.Plugins)
    }

    override fun learn() {
    }

    override fun settings() {
        showDialog(ToolWelcomeScreenHelper.WelcomeScreenDialog.Settings)
    }

    override fun whatsNew() {
    }

    override fun otherVersions() {
    }

    override fun update() {
    }

    override fun skipUpdate() {
    }

    override fun downgrade() {
    }

    override fun uninstall() {
    }

    /**
     * The current project snapshot is read inside the coroutine, and an unknown id ends the launch
     * silently.
     */
    override fun launchProject(id: ProjectId) {
        coroutineScope.launch {
            val projectsModel = projectManager.state.value
            val project = projectsModel.get(id) ?: return@launch
            val method = projectsModel.sortedLaunchMethods(project.id).first()
            projectManager.launch(project, method)
        }
    }

}
