/*
 * Serializable tool description holding a description text id, home URL, optional extra links and
 * the latest stable build, and exposing its one text id through ContainsDataId.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import kotlinx.serialization.Serializable

@Serializable
data class AvailableToolDescriptionDto(
    val description: DataIdDto.TextIdDto,
    val homeUrl: String,
    val additionalLinks: List<ProductOverviewAdditionalLink>?,
    val stableVersion: StableVersion,
) : ContainsDataId {
    /**
     * Set once from description at construction; since it is declared in the body, data class
     * equals, hashCode and copy ignore it.
     */
    override val allDataIds: Set<DataIdDto.TextIdDto> = setOf(description)

    @Serializable
    data class StableVersion(
        val name: String,
        val latestBuild: BuildNumber
    )
}
