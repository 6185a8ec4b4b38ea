/*
 * Describes a devcontainer project as fixed identity plus three independently observable states,
 * each in a StateFlow so collectors always read a current value, and a suspending launch action.
 * Each state hierarchy has an Initial or Unknown case for before anything is known.
 */
package com.jetbrains.toolbox.project.devcontainers

import kotlinx.coroutines.flow.StateFlow

interface DevcontainerProject {
    val id: String

    val name: String

    val details: StateFlow<Details>

    val containerStatus: StateFlow<ContainerStatus>

    val toolboxAgentStatus: StateFlow<ToolboxAgentStatus>

    suspend fun launch()

    sealed interface ContainerStatus {
        data object Initial : ContainerStatus
        data object Unavailable : ContainerStatus
        data object Running : ContainerStatus
        data object Stopped : ContainerStatus
    }

    sealed interface Details {
        data object Unknown : Details

        /**
         * Every field is nullable, so Retrieved only means retrieval finished, not that each value
         * is present.
         */
        data class Retrieved(val projectPath: String?, val productCode: String?, val buildNumber: String?) : Details

        data object Unavailable : Details
    }

    sealed interface ToolboxAgentStatus {
        data object Initial : ToolboxAgentStatus
        data object Deploying : ToolboxAgentStatus
        data object Stopped : ToolboxAgentStatus
        data object Running : ToolboxAgentStatus
    }
}
