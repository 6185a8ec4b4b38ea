/*
 * Defines the serializable list of available tools, where each tool holds data ids for its icon
 * and its text descriptions. Both the list and each tool expose those ids through ContainsDataId,
 * and the list gathers them from its tools with collectDataIdsFrom.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.data.dto.collectDataIdsFrom
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.SupportedLanguage
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class AvailableToolsListDto(
    val tools: List<Tool>,
    val fromTbe: Boolean
) : ContainsDataId {
    /**
     * Computed once, when the object is constructed, from the tools list.
     */
    override val allDataIds: Set<DataIdDto> = collectDataIdsFrom(tools)

    @Serializable
    data class Tool(
        val id: ApplicationType,
        val name: String,
        val icon: DataIdDto.ImageIdDto?,
        val vendor: String?,
        val description: DataIdDto.TextIdDto,
        val htmlDescription: DataIdDto.TextIdDto?,
        val launched: LocalDate?,
        val languages: List<SupportedLanguage>,
        val latestStableBuild: BuildNumber,
        val latestStableVersionName: String,
        val freshnessPeriod: FreshnessPeriod?,
        val licenseInfo: LicenseInfo?
    ) : ContainsDataId {
        // setOfNotNull drops a null icon or htmlDescription, so a tool with neither has a
        // one-element set holding only description.
        override val allDataIds: Set<DataIdDto> = setOfNotNull(
            icon,
            description,
            htmlDescription
        )
    }
}
