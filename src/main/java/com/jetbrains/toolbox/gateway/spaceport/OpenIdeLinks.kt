/*
 * Wraps one nullable redirect URL string, serialized through kotlinx.serialization.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class OpenIdeLinks(
    val redirectUrl: String?
)
