/*
 * Serializable holder with a single name string, encoded as one field.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class RenameRequest(
    val name: String
)
