/*
 * Serializable ship record with a type, parameters and a nullable state.
 */
package com.jetbrains.toolbox.fleet.core.dto

import kotlinx.serialization.Serializable

@Serializable
data class ShipDto(
    private val shipType: String, private val shipParams: String, val shipState : ShipStateDto?
)
