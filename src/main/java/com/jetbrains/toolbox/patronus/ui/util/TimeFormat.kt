/*
 * Formats instants and durations as short English text for the UI. Instants and ranges use a
 * weekday, day, month and time layout with no year. Durations are written as hour, minute and
 * second parts.
 */
package com.jetbrains.toolbox.patronus.ui.util

import kotlin.time.Duration

import kotlinx.datetime.Instant
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeComponents
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.DayOfWeekNames
import kotlinx.datetime.format.MonthNames
import kotlinx.datetime.format.char

private val FULL_FORMAT: DateTimeFormat<DateTimeComponents> = DateTimeComponents.Format {
    dayOfWeek(DayOfWeekNames.ENGLISH_ABBREVIATED); chars(", ")
    dayOfMonth(); char(' '); monthName(MonthNames.ENGLISH_ABBREVIATED); char(' '); year(); char(' ')
    hour(); char(':'); minute()
}

/**
 * Produces text like "Wed, 5 Jun 14:07". Instant.format uses a UTC offset unless one is passed, so
 * the times shown are UTC.
 */
private val NO_YEAR_FORMAT: DateTimeFormat<DateTimeComponents> = DateTimeComponents.Format {
    dayOfWeek(DayOfWeekNames.ENGLISH_ABBREVIATED); chars(", ")
    dayOfMonth(); char(' '); monthName(MonthNames.ENGLISH_ABBREVIATED); char(' ')
    hour(); char(':'); minute()
}

fun formatInstant(instant: Instant): String = instant.format(NO_YEAR_FORMAT)

fun formatInstantRange(start: Instant, end: Instant): String =
    "${formatInstant(start)} — ${formatInstant(end)}"

/**
 * Hours are not reduced modulo 24, so 90061 seconds gives "25h 1m 1s". Zero parts are left out,
 * and trim drops the trailing space, so 3600 seconds gives "1h". A zero, sub-second or negative
 * duration gives an empty string.
 */
fun formatDuration(duration: Duration): String {
    val hours = duration.inWholeHours
    val minutes = duration.inWholeMinutes % 60
    val seconds = duration.inWholeSeconds % 60
    val sb = StringBuilder()
    if (hours > 0) sb.append("${hours}h ")
    if (minutes > 0) sb.append("${minutes}m ")
    if (seconds > 0) sb.append("${seconds}s")
    return sb.toString().trim()
}
