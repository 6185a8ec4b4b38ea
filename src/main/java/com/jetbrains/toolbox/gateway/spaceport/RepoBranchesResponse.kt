/*
 * Serializable wrapper whose single data field holds a list of strings.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class RepoBranchesResponse(
    val data: List<String>
)
