/*
 * Wraps a map from ChannelId to SerializableIdleState for serialization.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates this class's serializer.
 */
@Serializable
data class Tools(
    val map: Map<ChannelId, SerializableIdleState>,
)
