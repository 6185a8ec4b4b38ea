package com.intellij.station.comms.common.discovery

import kotlinx.serialization.Serializable

/**
 * Messages exchanged on the [DiscoveryMetaInfo] endpoint.
 */
@Serializable
sealed interface DiscoveryMessage
