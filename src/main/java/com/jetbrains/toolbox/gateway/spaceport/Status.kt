/*
 * Serializable pair of commit and branch strings, either of which may be null.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class Status(
    val commit: String?,
    val branch: String?
)
