/*
 * Bridges kotlinx-datetime Instant with java.time and java.util.Date, converting in both
 * directions and formatting an instant with a java.time formatter in a chosen zone.
 */
package com.jetbrains.toolbox.common.datetime

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import kotlinx.datetime.Instant
import kotlinx.datetime.toJavaInstant
import kotlinx.datetime.toKotlinInstant

val Instant.Companion.EPOCH: Instant get() = java.time.Instant.EPOCH.toKotlinInstant()

val Date.asInstant: Instant
    get() = toInstant().toKotlinInstant()

fun Instant.toString(formatter: DateTimeFormatter, zoneId: ZoneId = ZoneId.systemDefault()): String =
    formatter.format(toJavaInstant().atZone(zoneId))

/**
 * ISO_OFFSET_DATE_TIME needs an offset, which comes from zoning the instant in the system default
 * zone, so the output ends with an offset such as +02:00.
 */
fun Instant.toISOString(): String = toString(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
