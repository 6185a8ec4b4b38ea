/*
 * Converts a kotlinx.datetime Instant to and from a long count of seconds since the Unix epoch,
 * described as a primitive LONG.
 */
package com.jetbrains.toolbox.common.serialization

import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object InstantAsEpochSecondsSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(this::class.simpleName ?: "", PrimitiveKind.LONG)

    override fun deserialize(decoder: Decoder): Instant {
        return Instant.fromEpochSeconds(decoder.decodeLong())
    }

    override fun serialize(encoder: Encoder, value: Instant) {
        // Only epochSeconds is written and nanosecondsOfSecond is dropped, so an instant 1.5
        // seconds after the epoch is stored as 1 and reads back as exactly 1 second.
        encoder.encodeLong(value.epochSeconds)
    }
}
