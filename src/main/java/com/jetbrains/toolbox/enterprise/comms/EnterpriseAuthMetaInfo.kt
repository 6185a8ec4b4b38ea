/*
 * Describes the enterprise-auth service: a request carrying only a refresh flag, serialized with
 * kotlinx.serialization, answered by an EnterpriseIntelliJAuthResponse and served at the fixed
 * path below.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthResponse
import kotlinx.serialization.Serializable

object EnterpriseAuthMetaInfo : KotlinServiceMetaInfo<EnterpriseAuthMetaInfo.Request, EnterpriseIntelliJAuthResponse>(
  Request.serializer(),
  EnterpriseIntelliJAuthResponse.serializer()
) {
  @Serializable
  data class Request(
    /**
     * Force a refresh of the token.
     */
    val requireNew: Boolean,
  )

  override val endpoint: String
    get() = "/enterprise-auth"
}
