package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ToolPathRegisterService
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.environmentState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future
import java.util.concurrent.CompletableFuture

/**
 * Lets a plugin tell the agent of one of its environments where to look for tools; waits for the
 * environment to be added and for its agent connection.
 */
class ToolPathRegisterServiceImpl(
    private val devEnvironmentProviderId: String,
    private val devEnvironmentManager: DevEnvironmentManager,
    private val coroutineScope: CoroutineScope,
) : ToolPathRegisterService {
    override fun registerToolPaths(environmentId: String, pathsToTools: List<String>): CompletableFuture<*> =
        coroutineScope.future {
            val id = DevEnvironmentId(DevEnvironmentProviderId(devEnvironmentProviderId), environmentId)
            // The paths may come before the environment is added (from the new-environment page), so this waits for it too.
            val environment = devEnvironmentManager.environmentState(id).firstNotNull()
            environment.rawInterfaces.firstNotNull().pluginApiToolPathProviderService.registerPathsToScan(pathsToTools)
        }
}
