/*
 * Serializable value holding one className string, with no other fields.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class DevContainerImage(
    val className: String
)
