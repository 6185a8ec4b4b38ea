/*
 * Serializable holder for the single name that describes a dev environment's state.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class DevEnvState(val name: String)
