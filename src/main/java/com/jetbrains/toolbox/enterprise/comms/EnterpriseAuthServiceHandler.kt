/*
 * Serves the enterprise-auth endpoint by passing each request's refresh flag to
 * EnterpriseIntelliJAuthManager and returning its response unchanged; the calling IDE connection
 * is not used.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthResponse
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationRestServiceHandler

class EnterpriseAuthServiceHandler(
  discoveryService: DiscoveryService,
  private val authManager: EnterpriseIntelliJAuthManager
) : StationRestServiceHandler<EnterpriseAuthMetaInfo.Request, EnterpriseIntelliJAuthResponse>(discoveryService) {

  override suspend fun handle(request: EnterpriseAuthMetaInfo.Request, fromIde: IdeConnection): EnterpriseIntelliJAuthResponse {
    return authManager.grabEnterpriseToken(request.requireNew)
  }

  /**
   * Ties this handler to EnterpriseAuthMetaInfo, which supplies the endpoint path and both
   * serializers, so the request and response types here must match it.
   */
  override val metaInfo: ServiceMetaInfo<EnterpriseAuthMetaInfo.Request, EnterpriseIntelliJAuthResponse>
    get() = EnterpriseAuthMetaInfo
}
