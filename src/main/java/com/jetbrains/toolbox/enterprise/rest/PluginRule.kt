/*
 * Models plugin rules as a sealed hierarchy that kotlinx.serialization decodes polymorphically,
 * choosing the subtype by its serial name, so "vendor-plugins" yields VendorPluginRule; every rule
 * exposes an action.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface PluginRule {
    /**
     * In each data class rule, this defaults to UNKNOWN when the input omits the field.
     */
    val action: PluginRuleAction

    @Serializable
    @SerialName("all-plugins")
    data class AllPluginsRule(
        override val action: PluginRuleAction = PluginRuleAction.UNKNOWN
    ) : PluginRule

    @Serializable
    @SerialName("internal-repo")
    data class InternalPluginsRule(
        override val action: PluginRuleAction = PluginRuleAction.UNKNOWN
    ) : PluginRule

    @Serializable
    @SerialName("vendor-plugins")
    data class VendorPluginRule(
        override val action: PluginRuleAction = PluginRuleAction.UNKNOWN,
        val vendor: Vendor
    ) : PluginRule

    @Serializable
    @SerialName("single-plugin")
    data class SinglePluginRule(
        override val action: PluginRuleAction = PluginRuleAction.UNKNOWN,
        val singlePluginTypeRule: SinglePluginTypeRule,
    ) : PluginRule

    /**
     * Matches the "unknown" serial name, holds no data, and its action is fixed at UNKNOWN.
     */
    @Serializable
    @SerialName("unknown")
    data object UnknownPluginRule : PluginRule {
        override val action = PluginRuleAction.UNKNOWN
    }
}
