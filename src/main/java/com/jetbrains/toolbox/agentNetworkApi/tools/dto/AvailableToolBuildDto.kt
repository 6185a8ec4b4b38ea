/*
 * Describes one available tool build as a serializable record and, through allDataIds, exposes the
 * data ids held by its optional license agreement and what's-new content so callers can gather
 * them together.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.data.dto.collectDataIdsFrom
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class AvailableToolBuildDto(
    val buildNumber: BuildNumber,
    val toolId: ApplicationType,
    val toolName: String,
    val versionName: String,
    val displayName: String,
    @Serializable(with = LocalDateTimeIso8601Serializer::class)
    val released: LocalDateTime?,
    val licenseAgreement: LicenseAgreement?,
    val whatsNew: WhatsNewDto?,
) : ContainsDataId {

    /**
     * Computed once at construction from the two nullable parts; since both are vals, the set
     * cannot drift from them later.
     */
    override val allDataIds: Set<DataIdDto> = collectDataIdsFrom(licenseAgreement, whatsNew)

    @Serializable
    data class LicenseAgreement(
        val fullHtml: DataIdDto.TextIdDto,
        val required: Boolean,
    ) : ContainsDataId {
        // The license HTML id is the only referenced data, so this set always holds exactly one
        // element.
        override val allDataIds: Set<DataIdDto.TextIdDto> = setOf(fullHtml)
    }
}
