/*
 * Serializable plugin metadata; authors and source code URL are nullable and may be absent.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable

@Serializable
data class PluginDescription(
    val name: String,
    val description: String,
    val organization: PluginOrganization,
    val authors: List<PluginAuthor>?,
    val sourceCodeUrl: String?,
)
