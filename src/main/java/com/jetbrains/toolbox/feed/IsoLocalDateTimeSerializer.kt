/*
 * Stores kotlinx LocalDateTime values as ISO-8601 strings by converting them to java.time and
 * using DateTimeFormatter.ISO_DATE_TIME in both directions.
 */
package com.jetbrains.toolbox.feed

import java.time.format.DateTimeFormatter
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toJavaLocalDateTime
import kotlinx.datetime.toKotlinLocalDateTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object IsoLocalDateTimeSerializer : KSerializer<LocalDateTime> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("LocalDateTime", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): LocalDateTime {
        // ISO_DATE_TIME also accepts a trailing offset or zone, which LocalDateTime.from drops,
        // keeping only the local fields; malformed text throws a DateTimeParseException.
        return java.time.LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(decoder.decodeString()))
            .toKotlinLocalDateTime()
    }

    override fun serialize(encoder: Encoder, value: LocalDateTime) {
        // The output has no offset or zone, because the value carries none.
        encoder.encodeString(DateTimeFormatter.ISO_DATE_TIME.format(value.toJavaLocalDateTime()))
    }
}
