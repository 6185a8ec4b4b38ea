/*
 * Models a serializable rule for one plugin, where each subtype's SerialName is the discriminator
 * value that selects it when decoding, and every variant exposes a plugin definition.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface SinglePluginTypeRule {

    val pluginDefinition: PluginDefinition

    @Serializable
    @SerialName("bundled")
    data class BundledPluginTypeRule(
        override val pluginDefinition: PluginDefinition,
    ) : SinglePluginTypeRule

    @Serializable
    @SerialName("internal-repo")
    data class InternalRepositoryRule(
        override val pluginDefinition: PluginDefinition,
        val channel: Channel?,
        val version: InternalRepositoryVersion?,
    ) : SinglePluginTypeRule

    @Serializable
    @SerialName("marketplace")
    data class MarketplacePluginTypeRule(
        override val pluginDefinition: PluginDefinition,
        val version: MarketplaceVersion,
    ) : SinglePluginTypeRule

    @Serializable
    @SerialName("unknown")
    data object UnknownPluginTypeRule : SinglePluginTypeRule {
        /**
         * Reading this throws NotImplementedError, so code handling rules must match this variant
         * out before touching pluginDefinition.
         */
        override val pluginDefinition: PluginDefinition
            get() = throw NotImplementedError("This property should not be accessed")
    }
}
