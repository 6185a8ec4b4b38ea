/*
 * Shared settings helpers: a millisecond-precision timestamp formatter in the system time zone,
 * and derived flags on InternalSettings.
 */
@file:UseSerializers(DurationAsWholeMillisecondsSerializer::class)

package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.serialization.DurationAsWholeMillisecondsSerializer
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.UseSerializers

/**
 * The pattern carries no zone offset, so stored times are formatted and read back in the local
 * zone.
 */
val TOOLBOX_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.'SSS").withZone(ZoneId.systemDefault())

val InternalSettings.isStationMode get() = multiWindowMode && showAiChat

val InternalSettings.useStaging get() = this.toolFeedSource == ToolFeedSource.STAGING
