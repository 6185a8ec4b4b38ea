package com.jetbrains.toolbox.gateway.spaceport

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Reads the value as epoch milliseconds, for example 0 gives 00:00 in UTC.
 */
internal fun Long.toHumanReadableTime(): String {
    // Convert timestamp to ZonedDateTime in the local zone
    val instant = Instant.ofEpochMilli(this)
    val localZoneId = ZoneId.systemDefault()
    val zonedDateTime = instant.atZone(localZoneId)

    // Format the time in HH:mm format
    val formatter = DateTimeFormatter.ofPattern("HH:mm")
    return zonedDateTime.format(formatter)
}
