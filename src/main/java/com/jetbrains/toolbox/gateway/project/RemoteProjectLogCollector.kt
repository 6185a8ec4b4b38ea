/*
 * Gathers a project's logs in the background. Each collectLogs call launches a coroutine that
 * reads the project manager's current state and takes the first remote tool launch method in
 * sorted order. It then hands that method's remote channel id to the archive collector together
 * with this collector's environment id.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RemoteProjectLogCollector(
    private val devEnvironmentId: DevEnvironmentId,
    private val projectManager: ProjectManager,
    private val logArchiveCollector: RemoteDevLogArchiveCollector,
    private val coroutineScope: CoroutineScope,
) : ProjectLogCollector {
    override fun collectLogs(projectId: ProjectId) {
        coroutineScope.launch {
            val launchMethod = projectManager.state.value
                .sortedLaunchMethods(projectId)
                .mapNotNull { it as? RemoteToolLaunchMethod }
                .firstOrNull()
            // Null is passed when the project has no remote tool launch method.
            logArchiveCollector.collectAllLogs(devEnvironmentId, launchMethod?.remoteChannelId)
        }
    }
}
