/*
 * Turns request and response values into bytes and back with kotlinx.serialization, choosing the
 * byte converter once when the codec is built. A binary format is used directly, a string format
 * is wrapped so its text travels as UTF-8 bytes, and any other format makes construction fail. All
 * four codec methods share that one converter.
 */
package com.intellij.station.comms.common.api

import kotlinx.serialization.BinaryFormat
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialFormat
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.StringFormat
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

/**
 * Codec that serializes request and response DTOs using kotlinx.serialization. The given [format]
 * may be binary or textual; textual formats are UTF-8 encoded to [ByteArray] internally.
 */
class KotlinCodec<Request, Response>(
  private val requestSerializer: KSerializer<Request>,
  private val responseSerializer: KSerializer<Response>,
  private val format: SerialFormat = defaultJsonConfig,
) : Codec<Request, Response> {

  /**
   * Only a Json format reports JSON, so any other string format still reports octet-stream.
   */
  override val contentType: String = when (format) {
    is Json -> "application/json"
    else -> "application/octet-stream"
  }

  /**
   * An unsupported format throws UnsupportedOperationException here in the constructor rather than
   * on first encode or decode.
   */
  private val binaryFormat: BinaryFormat = when (format) {
    is BinaryFormat -> format
    is StringFormat -> object : BinaryFormat {
      override val serializersModule: SerializersModule
        get() = format.serializersModule

      override fun <T> encodeToByteArray(serializer: SerializationStrategy<T>, value: T): ByteArray {
        // The text from the string format is sent as its UTF-8 bytes.
        return format.encodeToString(serializer, value).encodeToByteArray()
      }

      override fun <T> decodeFromByteArray(deserializer: DeserializationStrategy<T>, bytes: ByteArray): T {
        // Malformed UTF-8 becomes replacement characters instead of throwing, so any failure comes
        // from the format's own parsing.
        return format.decodeFromString(deserializer, bytes.decodeToString())
      }
    }

    else -> throw UnsupportedOperationException("Unknown serialization format $format")
  }

  /**
   * Requests always pair with requestSerializer and responses with responseSerializer, on both the
   * encode and decode sides.
   */
  override fun encodeRequest(data: Request): ByteArray =
    binaryFormat.encodeToByteArray(requestSerializer, data)

  override fun decodeRequest(data: ByteArray): Request =
    binaryFormat.decodeFromByteArray(requestSerializer, data)

  override fun encodeResponse(data: Response): ByteArray =
    binaryFormat.encodeToByteArray(responseSerializer, data)

  override fun decodeResponse(data: ByteArray): Response =
    binaryFormat.decodeFromByteArray(responseSerializer, data)
}
