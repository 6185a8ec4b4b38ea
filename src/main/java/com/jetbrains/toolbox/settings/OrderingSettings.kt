/*
 * Serializes an ordered list of installed channel IDs, defaulting to an empty list when absent.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrderingSettings(
    @SerialName("installed")
    val installed: List<ChannelId> = emptyList()
)
