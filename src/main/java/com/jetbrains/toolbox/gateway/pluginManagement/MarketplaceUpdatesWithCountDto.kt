/*
 * Serializable holder that pairs a list of plugin updates with a total count.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import kotlinx.serialization.Serializable

@Serializable
data class MarketplaceUpdatesWithCountDto(
  val total: Int,
  val updates: List<MarketplacePluginUpdateDto>
)
