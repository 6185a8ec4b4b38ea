package com.intellij.station.comms.common.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialFormat

/** A [ServiceMetaInfo] whose messages are encoded with kotlinx.serialization through a [KotlinCodec]. */
abstract class KotlinServiceMetaInfo<Request, Response>(
  requestSerializer: KSerializer<Request>,
  responseSerializer: KSerializer<Response>,
  format: SerialFormat = defaultJsonConfig,
) : ServiceMetaInfo<Request, Response> {
  override val codec: Codec<Request, Response> = KotlinCodec(requestSerializer, responseSerializer, format)
}
