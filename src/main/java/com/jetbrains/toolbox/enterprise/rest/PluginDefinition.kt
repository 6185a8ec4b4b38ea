/*
 * Serializable plugin record made of an id and a private name.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class PluginDefinition(
    val id: String,
    private val name: String,
)
