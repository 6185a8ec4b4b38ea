/*
 * Describes one plugin update; readable joins the xmlId and version into a single display string.
 */
package com.jetbrains.toolbox.gateway

data class MarketplacePluginUpdate(
    val id: String,
    val xmlId: PluginId,
    val pluginId: String,
    val cdate: Long,
    val version: String
) {
    val readable: String
        get() = "$xmlId $version"
}
