/*
 * Serializable record pairing a string id with IdeType and IdeVersionDetails values.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class DevEnvCreationResult(
    val id: String,
    val ideType: IdeType,
    val ideVersionDetails: IdeVersionDetails
)
