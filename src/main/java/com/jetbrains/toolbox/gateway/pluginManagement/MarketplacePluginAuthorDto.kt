package com.jetbrains.toolbox.gateway.pluginManagement

import kotlinx.serialization.Serializable

/**
 * An author as the marketplace query returns it; the link may be absent.
 */
@Serializable
data class MarketplacePluginAuthorDto(
    val name: String,
    val link: String? = null,
)
