/*
 * Converts a kotlin.time.Duration to and from a single long count of milliseconds. The primitive
 * LONG descriptor is named after this object's simple class name.
 */
package com.jetbrains.toolbox.common.serialization

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DurationAsWholeMillisecondsSerializer : KSerializer<Duration> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(this::class.simpleName ?: "", PrimitiveKind.LONG)

    override fun deserialize(decoder: Decoder): Duration {
        // The stored long is always read as milliseconds, so 1500 decodes to 1.5 seconds.
        return decoder.decodeLong().toDuration(DurationUnit.MILLISECONDS)
    }

    override fun serialize(encoder: Encoder, value: Duration) {
        // inWholeMilliseconds drops the fractional part, so 1500.7 ms is written as 1500 and finer
        // precision is lost on a round trip.
        encoder.encodeLong(value.inWholeMilliseconds)
    }
}
