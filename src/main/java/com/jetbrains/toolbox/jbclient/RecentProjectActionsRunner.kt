/*
 * Runs actions picked from the recent-projects list against the dev environment hosting a remote
 * project. runAction resolves the action id through the companion map, and the chosen object calls
 * back into the runner. Both handlers find the environment through getEnvironment, then launch
 * their work in a coroutine. Each object also builds the response entry that offers its id to the
 * client.
 */
package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.recents.RecentProjectsRequest
import com.intellij.station.comms.common.recents.RecentProjectsResponse
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class RecentProjectActionsRunner(
    private val environmentManager: DevEnvironmentManager,
    private val projectManager: ProjectManager,
    private val uiGlobalState: UIGlobalState,
    private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
    private val coroutineScope: CoroutineScope
) {

    companion object {
        /**
         * Keys must equal the ids each object returns from toResponseAction, or an offered action
         * cannot be run when it comes back.
         */
        private val actions = mapOf(
            "action-view-environment" to ViewEnvironmentAction,
            "action-collect-logs" to CollectLogsAction
        )

        fun getAction(actionId: String): RecentProjectActionInfo {
            // Unknown ids throw rather than return null, and runAction turns that into a log
            // entry.
            return actions[actionId] ?: throw IllegalArgumentException("Unknown action id $actionId")
        }
    }

    fun runAction(requestAction: RecentProjectsRequest.InvokeAction) {
        // Catches only failures raised before a coroutine starts, such as lookup errors; errors
        // inside the launched blocks never reach this handler.
        try {
            val action = getAction(requestAction.actionId)
            action.execute(requestAction.id, this)
        } catch (e: Exception) {
            Logger.error(e, "Failed to execute action ${requestAction.actionId}: ${e.message}}")
        }
    }

    private fun processViewProject(projectId: String) {
        val env = getEnvironment(projectId)
        // A project that is missing, not remote, or whose environment is not found is ignored
        // without any log.
        if (env != null) {
            val envId = env.id
            // Launched so that runAction returns without waiting for the UI event to be processed.
            coroutineScope.launch {
                uiGlobalState.processEvent(
                    UIEvent.GatewayShowEnvironment(
                        providerId = envId.providerId.value,
                        environmentId = envId.environmentId
                    )
                )
            }
        }
    }

    private fun processCollectLogs(projectId: String) {
        val env = getEnvironment(projectId)
        if (env != null) {
            val dev = env
            // Runs in the environment's own scope, not the runner's, so cancelling that
            // environment's scope also cancels the collection.
            dev.environmentScope.launch {
                remoteDevLogArchiveCollector.collectAllLogs(dev.id, null)
            }
        }
    }

    // Looks up the dev environment that hosts the given remote project
    private fun getEnvironment(projectId: String): DevEnvironment? {
        // Reads the current snapshot of the project state, so projects added later are not seen.
        val project = projectManager.state.value.get(ProjectId(projectId))

        if (project is RemoteProject) {
            val projectEnvId = project.environmentId
            // Returns the first environment whose converted id equals the project's, skipping
            // providers with a null list; the return inside the inline forEach exits
            // getEnvironment itself.
            environmentManager.providers.value.forEach { provider ->
                provider.environments.value?.forEach { environment ->
                    if (environment.id.toProjectEnvironmentId() == projectEnvId) {
                        return environment
                    }
                }
            }
        }
        return null
    }

    object ViewEnvironmentAction : RecentProjectActionInfo {
        override fun execute(projectId: String, runner: RecentProjectActionsRunner) {
            runner.processViewProject(projectId)
        }

        /**
         * The id here must stay equal to the companion map key.
         */
        fun toResponseAction(i18n: I18n): RecentProjectsResponse.Action {
            return RecentProjectsResponse.Action(
                id = "action-view-environment",
                text = i18n.tr("View in Toolbox"),
                shouldClose = true
            )
        }
    }

    object CollectLogsAction : RecentProjectActionInfo {
        override fun execute(projectId: String, runner: RecentProjectActionsRunner) {
            runner.processCollectLogs(projectId)
        }

        fun toResponseAction(i18n: I18n): RecentProjectsResponse.Action {
            return RecentProjectsResponse.Action(
                id = "action-collect-logs",
                text = i18n.tr("Collect Logs"),
                shouldClose = true
            )
        }
    }

    /**
     * execute receives the runner so the nested objects can reach its private handlers.
     */
    interface RecentProjectActionInfo {
        fun execute(projectId: String, runner: RecentProjectActionsRunner)
    }
}
