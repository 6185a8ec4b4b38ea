package com.intellij.station.comms.common.api

/** Issues typed requests to Station services. */
interface StationServicesClient {

  /**
   * Req and Res are fixed by metaInfo, so each call is typed to its endpoint.
   */
  suspend fun <Req, Res> request(metaInfo: ServiceMetaInfo<Req, Res>, request: Req): Res
}
