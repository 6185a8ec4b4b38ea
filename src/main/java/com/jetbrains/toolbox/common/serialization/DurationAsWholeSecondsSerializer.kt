/*
 * Converts a kotlin.time.Duration to and from a single long count of whole seconds, described as a
 * primitive LONG named after this object.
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

object DurationAsWholeSecondsSerializer : KSerializer<Duration> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(this::class.simpleName ?: "", PrimitiveKind.LONG)

    override fun deserialize(decoder: Decoder): Duration {
        // The stored long is always read as seconds, so 90 decodes to a 90-second duration.
        return decoder.decodeLong().toDuration(DurationUnit.SECONDS)
    }

    override fun serialize(encoder: Encoder, value: Duration) {
        // inWholeSeconds drops the fractional part, so 90.9 seconds is written as 90 and
        // sub-second precision does not survive a round trip.
        encoder.encodeLong(value.inWholeSeconds)
    }
}
