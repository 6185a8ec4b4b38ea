/*
 * Converts ImageData to and from a compact structure for kotlinx.serialization, storing the bytes
 * as Base64 text. serialize writes only the fields that differ from the defaults (SVG, tint
 * allowed), and deserialize starts from those same defaults, so both sides must agree on them. The
 * bytes are the one required field.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.platform.image.internal

import com.jetbrains.toolbox.platform.image.ImageType

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.EnumSerializer
import kotlinx.serialization.internal.StringSerializer

import org.jetbrains.annotations.ApiStatus

@OptIn(ExperimentalEncodingApi::class)
@ApiStatus.Internal
internal object ImageDataSerializer : KSerializer<ImageData> {
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor("imageData") {
    // The type is declared as an enum but is written and read as its int ordinal, so reordering
    // ImageType changes the meaning of stored data.
    element("type", EnumSerializer("com.jetbrains.toolbox.platform.image.ImageType", ImageType.values()).descriptor)
    element("bytes", StringSerializer.descriptor)
    element("allowTint", BooleanSerializer.descriptor)
  }

  override fun serialize(encoder: Encoder, value: ImageData) {
    val enc = encoder.beginStructure(descriptor)
    // SVG type and allowed tint are the defaults and are left out
    if (value.type != ImageType.SVG) {
      // For example, PNG has ordinal 1, so a PNG image writes element 0 as 1, while an SVG image
      // writes nothing here.
      enc.encodeIntElement(descriptor, 0, value.type.ordinal)
    }
    // Always written, and every three bytes become four Base64 characters.
    enc.encodeStringElement(descriptor, 1, Base64.Default.encode(value.bytes))

    if (!value.allowTint)
      enc.encodeBooleanElement(descriptor, 2, false)

    enc.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): ImageData {
    val dec = decoder.beginStructure(descriptor)
    var content: ByteArray? = null
    var allowTint = true
    var type = ImageType.SVG
    while (true) {
      when (val index = dec.decodeElementIndex(descriptor)) {
        // An ordinal outside entries throws IndexOutOfBoundsException rather than
        // SerializationException.
        0 -> type = ImageType.entries[dec.decodeIntElement(descriptor, 0)]
        1 -> content = Base64.Default.decode(dec.decodeStringElement(descriptor, index))
        2 -> allowTint = dec.decodeBooleanElement(descriptor, 2)
        CompositeDecoder.DECODE_DONE -> break
        else -> throw SerializationException("Unknown index $index")
      }
    }

    dec.endStructure(descriptor)
    // Absent elements keep their defaults, but missing bytes are rejected.
    return ImageData(content ?: throw SerializationException("Missing content"), type, allowTint)
  }
}
