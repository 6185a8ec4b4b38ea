/*
 * A serializable wrapper around a list of Repository values, so Repository must itself be
 * serializable.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class WarmupVcsData(
    val repositories: List<Repository>
)
