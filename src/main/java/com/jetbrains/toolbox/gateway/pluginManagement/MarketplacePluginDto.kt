/*
 * Holds a serialized marketplace plugin record and turns it into a MarketplacePlugin, nesting the
 * organization, authors and source link inside a PluginDescription.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.PluginAuthor
import com.jetbrains.toolbox.gateway.PluginDescription
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.PluginOrganization
import com.jetbrains.toolbox.project.IconSet
import kotlinx.serialization.Serializable

/**
 * Fields with defaults (description as empty text, icon and sourceCodeUrl as null) may be absent
 * from the serialized input, while the rest must be present.
 */
@Serializable
data class MarketplacePluginDto(
    val id: String,
    val xmlId: PluginId,
    val name: String,
    val description: String = "",
    val lastUpdateDate: Long,
    val organization: MarketplacePluginOrganizationDto,
    val authors: List<MarketplacePluginAuthorDto>,
    val icon: String? = null,
    val sourceCodeUrl: String? = null,
) {
    /**
     * The name is passed twice, as the plugin's name and inside its description, and a blank
     * source URL such as "  " becomes null.
     */
    fun toMarketplacePlugin(icons: IconSet): MarketplacePlugin =
        MarketplacePlugin(
            id,
            xmlId,
            name,
            PluginDescription(
                name,
                description,
                PluginOrganization(organization.name, organization.url),
                authors.map { PluginAuthor(it.name, it.link) },
                sourceCodeUrl?.takeIf { it.isNotBlank() },
            ),
            lastUpdateDate,
            icons,
        )
}
