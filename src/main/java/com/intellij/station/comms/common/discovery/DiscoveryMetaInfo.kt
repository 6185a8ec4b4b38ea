package com.intellij.station.comms.common.discovery

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo

/**
 * Meta-info for the [DiscoveryMessage] service, which uses [DiscoveryMessage] for both
 * requests and responses.
 */
object DiscoveryMetaInfo : KotlinServiceMetaInfo<DiscoveryMessage, DiscoveryMessage>(
  DiscoveryMessage.serializer(),
  DiscoveryMessage.serializer(),
) {
  /**
   * Requests and responses both use the sealed DiscoveryMessage serializer, so any subtype can
   * travel in either direction.
   */
  override val endpoint: String = "/discovery"
}
