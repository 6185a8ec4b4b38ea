package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable

/**
 * Represents the organization provided by the plugin.
 *
 * @property url The URL pointing to the organization, or `null` if none is given.
 * @property name The name of the organization.
 */
@Serializable
data class PluginOrganization(
  val name: String,
  val url: String?,
)
