package com.intellij.station.comms.common.api

/** Describes one Station service: the endpoint it answers on and how its messages are encoded. */
interface ServiceMetaInfo<Request, Response> {
  val endpoint: String
  val codec: Codec<Request, Response>
}
