/*
 * Serializable holder for a list of PersonalParameter entries under key "parameters".
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class PrefilledPersonalParameters(val parameters: List<PersonalParameter>)
