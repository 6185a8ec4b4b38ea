package com.jetbrains.toolbox.tools.model

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * Identifies a channel in the Toolbox application.
 */
@JvmInline
@Serializable
value class ChannelId(val value: String) {
    /**
     * Empty companion so extension members can be declared on ChannelId.Companion.
     */
    companion object
}
