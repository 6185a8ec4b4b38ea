/*
 * Holds a required key and value, both non-null strings, serialized through kotlinx.serialization.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class NewPersonalParameterData(
    val key: String,
    val value: String
)
