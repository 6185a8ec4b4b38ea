/*
 * Serializable wrapper holding one createDevEnv value, encoded under that property name.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
internal data class RdCreateDevEnv(
    val createDevEnv: CreateDevEnv,
)
