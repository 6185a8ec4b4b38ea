/*
 * Wraps a channel id string in an inline serializable type that encodes as the bare string.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class RemoteChannelId(val value: String)
