/*
 * Serializable list of plugin install entries, empty when absent.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class EnabledPluginOptionsV2(
  val autoInstalled: List<PluginInstallDataV2> = listOf(),
)
