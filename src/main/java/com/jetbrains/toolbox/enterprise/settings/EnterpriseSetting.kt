/*
 * Holds a serializable setting value with its forced flag and optional description, and converts
 * it so the value is read as a PluginId.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.feed.PluginId
import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseSetting(
  val value: String,
  val forced: Boolean,
  private val description: String?
) {

  /**
   * Wraps the string value in a PluginId and passes forced and description through unchanged.
   */
  fun toEnterpriseSettingWithPluginInfo(): EnterpriseSettingWithPluginInfo {
    return EnterpriseSettingWithPluginInfo(
      PluginId(value),
      forced,
      description,
    )
  }
}
