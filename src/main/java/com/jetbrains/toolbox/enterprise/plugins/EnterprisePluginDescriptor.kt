/*
 * Holds a serializable enterprise plugin descriptor in which only pluginId is publicly readable.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.feed.PluginId
import kotlinx.serialization.Serializable

@Serializable
data class EnterprisePluginDescriptor(
  val pluginId: PluginId,
  private val pluginName: String,
  private val availableChannels: List<EnterprisePluginChannel>,
)
