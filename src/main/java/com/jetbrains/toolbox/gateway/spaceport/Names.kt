/*
 * Serializable full and short backend and client names, plus a flag for whether the client is a
 * separate product.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class Names(
    val backendFullName: String,
    val backendShortName: String,
    val clientFullName: String,
    val clientShortName: String,
    val usesSeparateClientProduct: Boolean,
)
