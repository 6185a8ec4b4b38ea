/*
 * Serializable moment held two ways: as an ISO string and as a numeric timestamp.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class Datetime (
    val iso: String,
    val timestamp: Long
)
