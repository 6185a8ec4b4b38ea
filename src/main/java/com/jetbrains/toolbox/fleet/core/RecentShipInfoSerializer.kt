/*
 * Converts between RecentShipInfo and its serializable form, handing the generated serializer to
 * DataSerializer.
 */
package com.jetbrains.toolbox.fleet.core

internal class RecentShipInfoSerializer : DataSerializer<RecentShipInfo, RecentShipInfoSerializable>(RecentShipInfoSerializable.serializer()) {
    /**
     * Rewraps each string or map in its typed holder; descriptor and meta pass through unchanged.
     */
    override fun fromData(data: RecentShipInfoSerializable): RecentShipInfo = RecentShipInfo(
        shipType = ShipType(data.shipType),
        shipParams = ShipParams(data.shipParams),
        shipState = ShipState(data.shipState),
        shipBundleDescriptor = data.shipBundleDescriptor,
        meta = data.meta
    )

    /**
     * Unwraps the same fields fromData wraps, reading type, config and data from their holders.
     */
    override fun toData(value: RecentShipInfo): RecentShipInfoSerializable {
        return RecentShipInfoSerializable(
            shipType = value.shipType.type,
            shipParams = value.shipParams.config,
            shipState = value.shipState.data,
            shipBundleDescriptor = value.shipBundleDescriptor,
            meta = value.meta
        )
    }
}
