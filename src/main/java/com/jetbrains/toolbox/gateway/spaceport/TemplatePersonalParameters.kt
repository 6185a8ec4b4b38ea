/*
 * Wraps a list of TemplatePersonalParameter values in one kotlinx-serializable object.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class TemplatePersonalParameters(val parameters: List<TemplatePersonalParameter>)
