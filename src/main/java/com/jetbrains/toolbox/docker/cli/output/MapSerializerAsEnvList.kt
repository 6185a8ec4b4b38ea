/*
 * Converts a string map to and from a list of entry strings by turning entries into pairs and
 * delegating to a list serializer.
 */
package com.jetbrains.toolbox.docker.cli.output

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// Reads and writes a map as a list of "KEY=VALUE" strings.
internal class MapSerializerAsEnvList : KSerializer<Map<String, String>> {
    private val delegateSerializer = ListSerializer(MapEntryAsStringSerializer())

    /**
     * Gives the delegate's list descriptor the name "Env" while keeping its list shape.
     */
    override val descriptor: SerialDescriptor = SerialDescriptor("Env", delegateSerializer.descriptor)

    override fun serialize(encoder: Encoder, value: Map<String, String>) {
        encoder.encodeSerializableValue(delegateSerializer, value.entries.map { it.key to it.value})
    }

    override fun deserialize(decoder: Decoder): Map<String, String> =
        decoder.decodeSerializableValue(delegateSerializer).associate {
            it.first to it.second
        }
}
