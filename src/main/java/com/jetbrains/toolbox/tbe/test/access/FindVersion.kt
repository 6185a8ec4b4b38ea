package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.AvailableVersions
import kotlinx.coroutines.flow.firstOrNull

/**
 * Reports the first available version for the given [ideId] and [qualityName]. Returns null if the available versions
 * flow completes without emitting a matching version.
 */
internal suspend fun findVersion(
    toolService: ToolManipulationService,
    ideId: String,
    qualityName: String,
): AvailableVersions.Version? =
    QualityVersionFlow(
        toolService.getAvailableVersions(ApplicationType(ideId)),
        qualityName,
    ).firstOrNull()
