/*
 * Serializes java.net.URI as a plain string, and on read also accepts strings that only parse as
 * URIs once an ssh scheme is put in front.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.extensions.toUriOrNull
import java.net.URI
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object PartialUriSerializer : KSerializer<URI> {

    override val descriptor = buildClassSerialDescriptor("java.net.URI")

    override fun deserialize(decoder: Decoder): URI {
        val rawUriString = decoder.decodeString()
        // If even the ssh-prefixed form fails to parse, the non-null assertion throws; a value
        // read this way keeps its ssh prefix when it is written back.
        return rawUriString.toUriOrNull()
            ?: "ssh://$rawUriString".toUriOrNull()!! // use case: git@github.com:gradle/kotlin-dsl-samples.git
    }

    override fun serialize(encoder: Encoder, value: URI) {
        val uriString = value.toString()
        encoder.encodeString(uriString)
    }
}
