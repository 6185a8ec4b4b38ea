package com.intellij.station.comms.common.api

/** Encodes and decodes a request/response pair to and from bytes. */
interface Codec<Request, Response> {
  // binary ops

  fun encodeRequest(data: Request): ByteArray
  fun decodeRequest(data: ByteArray): Request
  fun encodeResponse(data: Response): ByteArray
  fun decodeResponse(data: ByteArray): Response

  /**
   * KotlinCodec overrides this as application/json when its format is Json.
   */
  val contentType: String get() = "application/octet-stream"
}
