/*
 * Converts between one text entry and a key/value pair; MapSerializerAsEnvList uses it for each
 * list element.
 */
package com.jetbrains.toolbox.docker.cli.output

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// Reads and writes a key/value pair in the "KEY=VALUE" form; only the first '=' separates key and value.
internal class MapEntryAsStringSerializer : KSerializer<Pair<String, String>> {
    /**
     * Declared a string primitive because each entry is a single text value.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Map.Entry", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Pair<String, String>) {
        encoder.encodeString("${value.first}=${value.second}")
    }

    /**
     * With limit 2, "A=b=c" becomes ("A", "b=c") and "A" becomes ("A", ""), so a missing '=' never
     * fails decoding.
     */
    override fun deserialize(decoder: Decoder): Pair<String, String> = decoder.decodeString().split('=', limit = 2).let {
        it.firstOrNull().orEmpty() to it.getOrNull(1).orEmpty()
    }
}
