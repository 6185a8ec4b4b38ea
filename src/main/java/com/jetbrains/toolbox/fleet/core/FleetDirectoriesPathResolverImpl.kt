package com.jetbrains.toolbox.fleet.core

import com.jetbrains.toolbox.fleet.FleetDirectoriesPathResolver
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * Resolves the logs directory for Fleet tool instances; other tools get null.
 */
object FleetDirectoriesPathResolverImpl : FleetDirectoriesPathResolver {
    /**
     * Matches on toolId only; the returned directory depends on the current OS and environment,
     * not on the instance.
     */
    override fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path? =
        if (toolInstance.tool.toolId == WellKnownApplications.fleet) fleetLogDir() else null

}
