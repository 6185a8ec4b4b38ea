/*
 * Holds a tool's overview: its HTML description, links and best distribution. bestVersionName is
 * private, so outside code cannot read it.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.viewmodel.DistributionId

data class ToolOverviewViewState(
    val toolId: ApplicationType,
    val htmlDescription: String,
    val links: List<ToolLinkViewState>,
    private val bestVersionName: String,
    val bestDistribution: DistributionId,
)
