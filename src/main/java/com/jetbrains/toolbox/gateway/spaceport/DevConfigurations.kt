/*
 * Serializable wrapper whose single "data" property holds a list of Template values.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class DevConfigurations(
    val data: List<Template>
)
