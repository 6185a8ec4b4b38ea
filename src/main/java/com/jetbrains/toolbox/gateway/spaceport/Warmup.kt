/*
 * A kotlinx-serializable value that holds a single string id, and nothing else.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class Warmup(
    val id: String
)
