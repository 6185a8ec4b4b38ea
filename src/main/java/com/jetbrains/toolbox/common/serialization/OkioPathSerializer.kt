/*
 * Converts an okio Path to and from its string form, writing it with toString and parsing it back
 * with toPath.
 */
package com.jetbrains.toolbox.common.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import okio.Path
import okio.Path.Companion.toPath

object OkioPathSerializer : KSerializer<Path> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("okio.Path")

    override fun deserialize(decoder: Decoder): Path {
        // Any string is accepted, and toPath only parses the text without checking the file
        // system.
        return decoder.decodeString().toPath()
    }

    override fun serialize(encoder: Encoder, value: Path) {
        encoder.encodeString(value.toString())
    }
}
