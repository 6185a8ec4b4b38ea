/*
 * Launches projects that live on remote development environments. launch finds the environment
 * whose id matches the project's and connects its agent through ensureConnected before calling any
 * of its remote interfaces. It then acts on the launch method. A remote tool has its project
 * checked through the project manipulation service and then opened by the tool launch manager. A
 * URI method opens the URI of the provider found for the method's environment id. A tool that is
 * available but not installed raises ToolNotInstalledException.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.CustomLaunchService
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectLauncher
import com.jetbrains.toolbox.project.ProjectPathDoesNotExistException
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.ToolNotInstalledException
import com.jetbrains.toolbox.project.UriLaunchMethod
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class RemoteProjectLauncher(
    private val providerManager: DevEnvironmentManager,
    private val urlHandler: UrlHandler,
    private val customLaunchService: CustomLaunchService
) : ProjectLauncher {
    /**
     * Accepts only RemoteProject instances; launch makes the same check and throws
     * IllegalArgumentException for any other project.
     */
    override fun canLaunch(project: Project): Boolean {
        return project is RemoteProject
    }

    override suspend fun launch(project: Project, launchMethod: LaunchMethod) {
        when (project) {
            is RemoteProject -> {
                // Searches each provider's current environment list, treating a null list as
                // empty, and takes the first environment whose converted id equals the project's
                // environment id; no match throws.
                val environment = providerManager.providers.value.firstNotNullOfOrNull { provider ->
                    (provider.environments.value ?: emptyList()).find { it.id.toProjectEnvironmentId() == project.environmentId }
                } ?: throw RuntimeException("No environment found with id '${project.environmentId}'")

                ensureConnected(environment)

                when (launchMethod) {
                    is RemoteToolLaunchMethod -> {
                        // Only the first path is launched, and a project with no paths throws.
                        val projectPath = project.paths.firstOrNull()
                            ?: throw RuntimeException("No path found for ${project.id}")

                        // Takes the first non-null value of the environment's raw interfaces,
                        // which exposes the project manipulation service.
                        val frontendRawInterfaces = environment.rawInterfaces.firstNotNull()

                        val projectManipulationService =
                            frontendRawInterfaces.projectManipulationService

                        val doesProjectPathExist =
                            projectManipulationService.checkProjectExists(project.remoteProjectId)
                        // Existence is checked by remote project id, while the exception reports
                        // the first local path.
                        if (!doesProjectPathExist) {
                            throw ProjectPathDoesNotExistException(project.id, projectPath.toPath())
                        }

                        val toolLaunchPayload =
                            environment.rawInterfaces.firstNotNull().toolLaunchManager
                        // Awaits the launch result, so launch returns only after the remote tool
                        // launch completes.
                        toolLaunchPayload.launchTool(
                            launchMethod.remoteChannelId,
                            launchMethod.toolId,
                            projectPath
                        ).await()
                    }

                    is RemoteAvailableToolLaunchMethod -> {
                        throw ToolNotInstalledException(launchMethod.name)
                    }

                    is UriLaunchMethod -> {
                        // The provider is looked up by the launch method's own environment id, not
                        // by the project's.
                        val provider = customLaunchService.getProvider(launchMethod.environmentId)
                            ?: error("No provider found for environment id '${launchMethod.environmentId}'")

                        val uri = provider.getUri()
                            ?: error("No uri for environment'${launchMethod.environmentId}'")
                        urlHandler.openUri(uri)
                    }

                    else -> error("'${launchMethod::class.simpleName}' launch method is not supported.")
                }
            }

            else -> throw IllegalArgumentException("'${project::class.simpleName}' project is not supported.")
        }
    }

    /**
     * Returns at once when the agent is connected or the environment offers no Connectable
     * feature. Otherwise it connects and throws if connect returns false or the agent is left in
     * Error.
     */
    private suspend fun ensureConnected(environment: DevEnvironment) {
        // Nothing to do when the agent is already connected
        if (environment.agentState.value == StandardAgentState.Connected) return

        val connectable = environment.getFeatures().orEmpty()
            .filterIsInstance<DevEnvironmentFeature.Connectable>().firstOrNull()
            ?: return

        Logger.info("Found that environment: ${environment.id} is disconnected. Trying to connect before starting the project")
        val connectionCompleted = connectable.connect()
        if (!connectionCompleted) {
            Logger.warn { "The connection attempt failed by timeout for env: ${environment.id}" }
            throw RuntimeException("Cannot start environment within the timeout period. Please wait until the environment starts and then reopen the project.")
        }

        // A connect call that returns true can still leave the agent in Error; the environment's
        // own error is preferred over the generic message.
        if (environment.agentState.value == StandardAgentState.Error) {
            val error = environment.getEnvironmentError() ?: RuntimeException("Cannot start environment. Please check the environment logs for details.")
            throw error
        }
    }

    private fun DevEnvironment.getEnvironmentError(): EnvironmentError? {
        // Yields null unless the description is in its Error state and that error is an
        // EnvironmentError.
        return (this.descriptionState.value as? EnvironmentDescription.Error)?.error as? EnvironmentError
    }
}
