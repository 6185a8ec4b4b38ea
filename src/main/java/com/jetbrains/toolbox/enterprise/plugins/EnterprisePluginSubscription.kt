/*
 * Serializable pairing of a plugin descriptor with a channel, stable by default, and an optional
 * serverDefinedChannel defaulting to null.
 */
package com.jetbrains.toolbox.enterprise.plugins

import kotlinx.serialization.Serializable

@Serializable
data class EnterprisePluginSubscription(
    val descriptor: EnterprisePluginDescriptor,
    val channel: EnterprisePluginChannel = EnterprisePluginChannel.stable,
    val serverDefinedChannel: EnterprisePluginChannel? = null
)
