/*
 * Serializable data class holding a list of action strings for kotlinx.serialization.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class EnvironmentAccess(
    val availableActions: List<String>
)
