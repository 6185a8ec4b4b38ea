/*
 * Serializable wrapper that carries a list of DevEnv entries under "data".
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class DevEnvs(val data: List<DevEnv>)
