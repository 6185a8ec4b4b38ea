/*
 * Opens a project by id through the project manager and turns every launch outcome into a result
 * value, showing snackbar messages for most failures. launchProjectWithDefaultMethod looks up the
 * project and its environment id, then takes the first sorted launch method. For remote projects
 * it retries that lookup with a backoff, and it can wait for a pending tool install to finish
 * before handing the chosen method to safeLaunchProject. currentlyOpening is shared state: a
 * project id is added before the launch call and removed in a finally block. setCustomLaunchMethod
 * stores a launch method id in the per-project settings.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.ProjectPathDoesNotExistException
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.ToolNotInstalledException
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlin.math.pow
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

class SafeProjectLauncherImpl(
    private val projectManager: ProjectManager,
    private val snackbarManager: SnackbarManager,
    private val settingsManager: SettingsManager,
    private val toolStateAggregator: ToolStateAggregator,
    private val i18n: I18n,
    private val devEnvironmentManager: DevEnvironmentManager,
    private val coroutineScope: CoroutineScope,
) : SafeProjectLauncher {
    /**
     * Ids of projects whose launch is in progress. Adding uses list plus, so two concurrent
     * launches of one project put its id in twice. Removal uses list minus, which drops only the
     * first match, so the id stays until both launches end.
     */
    override val currentlyOpening: MutableStateFlow<List<ProjectId>> = MutableStateFlow(emptyList())

    override suspend fun launchProjectWithDefaultMethod(projectId: ProjectId): SafeProjectLauncher.Result {
        val model = projectManager.state.value
        // Reads a snapshot of the current project state. A null here means the id is not in that
        // snapshot.
        val project = model.get(projectId)

        if (project == null) {
            showNotification(i18n.tr("Failed to open {{projectId}}. The project has been deleted or moved", "projectId" to projectId.id))
            return SafeProjectLauncher.Result.NoProject
        }

        // Splits ids such as "prov:env" into provider "prov" and environment "env". With no colon,
        // both substring calls return the whole value, so "abc" becomes provider "abc" and
        // environment "abc".
        val envId = if (project is RemoteProject) {
            DevEnvironmentId(
                DevEnvironmentProviderId(project.environmentId.value.substringBefore(":")),
                project.environmentId.value.substringAfter(":")
            )
        } else {
            DevEnvironmentId.Local
        }

        // The first entry of the sorted list is treated as the default method. Null means the
        // project has no launch method in this snapshot.
        var launchMethod = model.sortedLaunchMethods(project.id).firstOrNull()

        if (launchMethod == null && project is RemoteProject) {
            // Retry with exponential backoff for remote projects
            val retry = 3
            val initialDelay = 1.seconds
            // Each attempt reads fresh state, and lookup exceptions are ignored. After each
            // attempt that finds nothing, the loop waits 1, 2 and then 4 seconds, so it can wait
            // up to 7 seconds in total.
            for (i in (0 until retry)) {
                try {
                    val method = projectManager.state.value.sortedLaunchMethods(project.id).firstOrNull()
                    if (method != null) {
                        launchMethod = method
                        break
                    }
                } catch (_: Exception) {
                }
                delay(initialDelay * 2.0.pow(i))
            }
        }

        if (launchMethod == null) {
            showNotification(
                i18n.tr(
                    "Failed to open {{project name}}. The tool associated with this project is no longer available.",
                    "project name" to project.name
                )
            )
            return SafeProjectLauncher.Result.NoLaunchMethod
        }

        // Install-and-open methods first wait for the tool to be installed, then use the refreshed
        // default method. If the tool disappears or the refreshed list is empty, the original
        // method is used.
        val finalLaunchMethod =
            if (launchMethod is AvailableToolInstallAndOpenProject) {
                awaitInstallationUpdateLaunchMethod(envId, project, launchMethod.toolId) ?: launchMethod
            } else if (launchMethod is RemoteAvailableToolLaunchMethod) {
                awaitInstallationUpdateLaunchMethod(envId, project, launchMethod.toolId) ?: launchMethod
            } else {
                launchMethod
            }

        return safeLaunchProject(project, finalLaunchMethod)
    }

    override fun setCustomLaunchMethod(projectId: ProjectId, launchMethodId: String) {
        settingsManager.updateSettings { settings ->
            val projects = settings.projects.toMutableMap()

            // Keeps the project's other settings fields and only replaces launchMethod. If the
            // project has no settings entry yet, it starts from a default ProjectSettings.
            projects.compute(projectId.id) { _, projectSettings ->
                (projectSettings ?: ProjectSettings()).copy(
                    launchMethod = launchMethodId,
                )
            }

            settings.copy(
                projects = projects.toMap(),
            )
        }
    }

    private fun showNotification(
        text: String,
    ) {
        // Runs on the injected scope, so the caller does not wait for the snackbar to appear.
        coroutineScope.launch {
            val notification = snackbarManager.inAppNotification(message = text)
            snackbarManager.showSnackbar(notification)
        }
    }

    // Waits until the tool is installed or no longer listed, then re-reads the project's launch methods
    private suspend fun awaitInstallationUpdateLaunchMethod(
        environmentId: DevEnvironmentId,
        project: Project,
        toolId: ApplicationType,
    ): LaunchMethod? {
        // first suspends until the tool with this id is either gone from the environment's tool
        // map or marked installed.
        toolStateAggregator.getTools(environmentId).mapState { stateMap ->
            stateMap.values.find { it.toolId == toolId }
        }.first { it == null || it.isInstalled }?.let {
            return if (it.isInstalled) {
                // Re-reads launch methods one second after installation is seen, not at the moment
                // the install state changes.
                delay(1.seconds)
                projectManager.state.value.sortedLaunchMethods(project.id).firstOrNull()
            } else {
                null
            }
        } ?: return null
    }

    private suspend fun safeLaunchProject(
        project: Project,
        launchMethod: LaunchMethod,
    ) = withContext(coroutineScope.coroutineContext) {
        try {
            // Pairs with the removal in finally, so the id is cleared after success, after each
            // handled failure and after cancellation.
            currentlyOpening.update { currentlyOpening -> currentlyOpening + project.id }

            try {
                projectManager.launch(project, launchMethod)
                SafeProjectLauncher.Result.Success
            } catch (e: ProjectPathDoesNotExistException) {
                Logger.info("Failed to launch project, path '${e.path}' does not exist")
                // No notification is shown for a missing path. The caller gets the project id and
                // the path text in the result instead.
                SafeProjectLauncher.Result.PathDoesNotExist(e.projectId, e.path.toString())
            } catch (e: ToolNotInstalledException) {
                Logger.info("Failed to launch project: ${e.message}")
                showNotification(
                    i18n.tr(
                        "Please install {{tool name}} to open {{project name}}.",
                        "project name" to project.name,
                        "tool name" to e.toolName,
                    )
                )
                SafeProjectLauncher.Result.ToolNotInstalled
            } catch (e: EnvironmentError) {
                Logger.info("Failed to launch project: ${e.message}")
                var reasonText = ""
                // Builds the reason from the localized message plus ". detail" when a detail
                // exists, giving text such as "Host unreachable. Timed out".
                reasonText += e.localized.localize(i18n)
                e.detailed?.let {
                    reasonText += ". ${it.localize(i18n)}"
                }
                showNotification(
                    i18n.tr(
                        "Failed to open {{project name}}: {{reason}}",
                        "project name" to project.name,
                        "reason" to reasonText,
                    )
                )
                SafeProjectLauncher.Result.Error
            } catch (e: Exception) {
                // Cancellation exceptions also reach this catch. ensureActive rethrows when the
                // coroutine is cancelled, so a cancellation is not reported as a failed open.
                ensureActive()

                // Uses the exception message as the reason when one exists; otherwise it shows the
                // shorter text without a reason.
                e.message?.let {
                    showNotification(
                        i18n.tr(
                            "Failed to open {{project name}}: {{reason}}.",
                            "project name" to project.name,
                            "reason" to it,
                        ),
                    )
                } ?: showNotification(
                    i18n.tr(
                        "Failed to open {{project name}}.",
                        "project name" to project.name,
                    ),
                )

                SafeProjectLauncher.Result.Error
            }
        } finally {
            currentlyOpening.update { currentlyOpening -> currentlyOpening - project.id }
        }
    }
}
