/*
 * Serializable health record that carries only a string id.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class Health(val id: String)
