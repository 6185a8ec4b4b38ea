/*
 * Holds one marketplace plugin update as serializable data and maps it onto the external update
 * type.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.MarketplacePluginUpdate
import com.jetbrains.toolbox.gateway.PluginId
import kotlinx.serialization.Serializable

/**
 * compatibility defaults to null, so it may be absent when decoding; toUpdate leaves it out.
 */
@Serializable
data class MarketplacePluginUpdateDto(
    val id: String,
    val xmlId: PluginId,
    val pluginId: String,
    val cdate: Long,
    val version: String,
    val compatibility: MarketplaceCompatibilityRange? = null,
) {

    /**
     * Converts the DTO to the external [MarketplacePluginUpdate] type.
     */
    fun toUpdate() = MarketplacePluginUpdate(id, xmlId, pluginId, cdate, version)
}
