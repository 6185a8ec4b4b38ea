/*
 * Holds the ships state as a serializable map whose keys and values each use custom serializers.
 */
package com.jetbrains.toolbox.fleet.core

import kotlinx.serialization.Serializable

@Serializable
data class ShipsStateData(
    val ships: Map<
        @Serializable(with = ShipIdSerializer::class) ShipId,
        @Serializable(with = RecentShipInfoSerializer::class) RecentShipInfo>
)
