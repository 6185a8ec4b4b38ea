/*
 * Immutable record of a plugin listed on the marketplace, shown through the AvailablePlugin
 * interface; besides the interface fields it keeps the marketplace id and last update date, and
 * always reports itself as not built-in.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.AvailablePlugin
import com.jetbrains.toolbox.gateway.PluginDescription
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.project.IconSet

/**
 * Holds the marketplace plugin information.
 */
data class MarketplacePlugin(
  val id: String,
  override val xmlId: PluginId,
  override val name: String,
  override val description: PluginDescription,
  val lastUpdateDate: Long,
  override val icon: IconSet
) : AvailablePlugin {
  override val installed: Boolean
    get() = TODO("Not yet implemented")
  override val builtIn: Boolean
    get() = false
}
