/*
 * Serializable wrapper that nests a single NewPersonalParameterData under its parameter property.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class CreatePersonalParameterRequest(
    val parameter: NewPersonalParameterData
)
