/*
 * Serializable dev environment record whose only content is its nested DevEnvState.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class DevEnvironment(val state: DevEnvState)
