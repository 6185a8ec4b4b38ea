/*
 * Converts a CliExposedPort to and from one string, so a port can sit where the format expects a
 * plain text value.
 */
package com.jetbrains.toolbox.docker.cli.output

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// Reads and writes an exposed port in the "port/protocol" form.
internal class ExposedPortAsStringSerializer : KSerializer<CliExposedPort> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "docker.cli.output.ExposedPortAsStringSerializer",
        PrimitiveKind.STRING
    )

    override fun serialize(encoder: Encoder, value: CliExposedPort) {
        encoder.encodeString("${value.port}/${value.protocol}")
    }

    override fun deserialize(decoder: Decoder): CliExposedPort {
        // For "8080/tcp" the split gives ["8080", "tcp"], yielding port 8080 and protocol tcp.
        val exposedPort = decoder.decodeString()
        val parts = exposedPort.split('/')
        // Input with no slash, or with more than one, fails here with IllegalStateException.
        if (parts.size != 2) {
            error("Failed to deserialize exposed port $exposedPort")
        }
        return CliExposedPort(
            port = parts[0].toInt(),
            protocol = parts[1],
        )
    }
}
