package com.jetbrains.toolbox.feed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import org.tinylog.kotlin.Logger

/**
 * Wraps a serializer so that one malformed feed element decodes to null instead of failing the
 * whole feed. Used for the nullable list elements of FeedV1SafeJson, whose readers skip the nulls.
 */
open class SafeSerializerWrapper<T : Any>(private val serializer: KSerializer<T>) : KSerializer<T> {
  override val descriptor: SerialDescriptor = serializer.descriptor

  override fun deserialize(decoder: Decoder): T {
    if (decoder !is JsonDecoder) return serializer.deserialize(decoder)
    val element = decoder.decodeJsonElement()
    return try {
      decoder.json.decodeFromJsonElement(serializer, element)
    }
    catch (e: SerializationException) {
      Logger.warn(e) { "Skipping a feed element that does not decode as ${serializer.descriptor.serialName}" }
      skipped()
    }
    catch (e: IllegalArgumentException) {
      Logger.warn(e) { "Skipping a feed element that does not decode as ${serializer.descriptor.serialName}" }
      skipped()
    }
  }

  override fun serialize(encoder: Encoder, value: T) {
    serializer.serialize(encoder, value)
  }
}

/** The null that stands for a skipped element (the element type is nullable where this is used). */
@Suppress("UNCHECKED_CAST")
private fun <R> skipped(): R = null as R
