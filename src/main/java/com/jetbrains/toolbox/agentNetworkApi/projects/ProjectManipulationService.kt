package com.jetbrains.toolbox.agentNetworkApi.projects

import com.jetbrains.toolbox.agentNetworkApi.projects.dto.ProjectListDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

@Rpc
interface ProjectManipulationService {
    /**
     * Returns project list as change stream
     */
    fun getProjects(): Flow<ProjectListDto>

    /**
     * Returns projects count
     */
    suspend fun getProjectsCount(): Int
    /**
     * Refresh projects
     */
    suspend fun refreshProjects()

    /**
     * Check project created
     */
    suspend fun checkProjectExists(projectId: String): Boolean
}
