/*
 * Serializable payload holding an optional full-HTML text id and an optional link, and reporting
 * that id through ContainsDataId.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.feed.WhatsNewLink
import kotlinx.serialization.Serializable

@Serializable
data class WhatsNewDto(val fullHtml: DataIdDto.TextIdDto? = null, val link: WhatsNewLink? = null) : ContainsDataId {
    /**
     * Empty when fullHtml is null; computed once at construction, so copy() rebuilds it from the
     * new value.
     */
    override val allDataIds: Set<DataIdDto.TextIdDto> = setOfNotNull(fullHtml)
}
