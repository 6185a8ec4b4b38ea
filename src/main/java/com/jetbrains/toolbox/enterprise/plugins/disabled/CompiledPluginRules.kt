/*
 * Turns a list of plugin rules into lookup tables that map a plugin, vendor or version to an allow
 * or deny action. The companion's from() sorts rules by kind and takes the global and corporate
 * defaults from the first matching rules. It then builds maps keyed by vendor id and by plugin id,
 * with inner maps keyed by version or channel strings made by the asKey overloads.
 */
package com.jetbrains.toolbox.enterprise.plugins.disabled

import com.jetbrains.toolbox.enterprise.rest.InternalRepositoryVersion
import com.jetbrains.toolbox.enterprise.rest.MarketplaceVersion
import com.jetbrains.toolbox.enterprise.rest.PluginRule
import com.jetbrains.toolbox.enterprise.rest.PluginRuleAction
import com.jetbrains.toolbox.enterprise.rest.SinglePluginTypeRule

/**
 * Each nested map goes from plugin id to a version or channel key, then to the action for that
 * key.
 */
data class CompiledPluginRules(
    val allPluginsAllowed: PluginRuleAction,
    val corporatePluginsAllowed: PluginRuleAction,
    val vendorPlugins: Map<String, PluginRuleAction>,
    val individualBundledPlugins: Map<String, PluginRuleAction>,
    val individualCorporatePluginsByVersion: Map<String, Map<String, PluginRuleAction>>,
    val individualCorporatePluginsByChannel: Map<String, Map<String, PluginRuleAction>>,
    val individualMarketplacePlugins: Map<String, Map<String, PluginRuleAction>>,
) {

    companion object {

        fun from(rules: List<PluginRule>?): CompiledPluginRules {
            // A null or empty list gives a result that allows everything and has no specific
            // entries.
            if (rules.isNullOrEmpty()) {
                return CompiledPluginRules(
                    allPluginsAllowed = PluginRuleAction.ALLOW,
                    corporatePluginsAllowed = PluginRuleAction.ALLOW,
                    vendorPlugins = emptyMap(),
                    individualBundledPlugins = emptyMap(),
                    individualCorporatePluginsByVersion = emptyMap(),
                    individualCorporatePluginsByChannel = emptyMap(),
                    individualMarketplacePlugins = emptyMap()
                )
            }

            // Each rule is sorted by its subclass, and rules of other kinds are dropped. Below,
            // only the first AllPluginsRule and the first InternalPluginsRule are used. The
            // corporate default falls back to the all-plugins action, so a lone all-plugins DENY
            // also makes corporatePluginsAllowed DENY.
            val allRules = rules.filterIsInstance<PluginRule.AllPluginsRule>()
            val corporateRules = rules.filterIsInstance<PluginRule.InternalPluginsRule>()
            val vendorRules = rules.filterIsInstance<PluginRule.VendorPluginRule>()
            val individualPlugins = rules.filterIsInstance<PluginRule.SinglePluginRule>()

            // all plugins
            val allPluginsAllowed = allRules.firstOrNull()?.action ?: PluginRuleAction.ALLOW

            // all corporate plugins
            val corporatePluginsAllowed = corporateRules.firstOrNull()?.action
                ?: allRules.firstOrNull()?.action
                ?: PluginRuleAction.ALLOW

            // associate keeps the last value for a repeated key, so a later rule for the same
            // vendor replaces an earlier one; the same holds for every map built below.
            val vendorPluginsMap = vendorRules.associate { it.vendor.id to it.action }
            val individualBundledPlugins = individualPlugins
                .filter { it.singlePluginTypeRule is SinglePluginTypeRule.BundledPluginTypeRule }
                .associate { it.singlePluginTypeRule.pluginDefinition.id to it.action }

            // Only internal-repository rules with a non-null version are kept here. A rule with
            // both a version and a channel appears in this map and in the channel map.
            val individualCorporatePluginsByVersion = individualPlugins
                .filter { it.singlePluginTypeRule is SinglePluginTypeRule.InternalRepositoryRule }
                .filter { (it.singlePluginTypeRule as SinglePluginTypeRule.InternalRepositoryRule).version != null }
                .groupBy { it.singlePluginTypeRule.pluginDefinition.id }
                .mapValues { (_, value) ->
                    value.associate {
                        // Versions become "LATEST", the specific version's name, or "ALL", so two
                        // rules that both resolve to "ALL" for one plugin keep only the last.
                        asKey((it.singlePluginTypeRule as SinglePluginTypeRule.InternalRepositoryRule).version!!) to it.action
                    }
                }

            // The inner key is the channel's name, so rules without a channel are left out of this
            // map.
            val individualCorporatePluginsByChannel = individualPlugins
                .filter { it.singlePluginTypeRule is SinglePluginTypeRule.InternalRepositoryRule }
                .filter { (it.singlePluginTypeRule as SinglePluginTypeRule.InternalRepositoryRule).channel != null }
                .groupBy { it.singlePluginTypeRule.pluginDefinition.id }
                .mapValues { (_, value) ->
                    value.associate {
                        (it.singlePluginTypeRule as SinglePluginTypeRule.InternalRepositoryRule).channel!!.name to it.action
                    }
                }

            // Every marketplace rule is kept and keyed by its version string, or by "ALL" when it
            // names no custom version.
            val individualMarketplacePlugins = individualPlugins
                .filter { it.singlePluginTypeRule is SinglePluginTypeRule.MarketplacePluginTypeRule }
                .groupBy { it.singlePluginTypeRule.pluginDefinition.id }
                .mapValues { (_, value) ->
                    value.associate { asKey((it.singlePluginTypeRule as SinglePluginTypeRule.MarketplacePluginTypeRule).version) to it.action }
                }


            // The arguments are positional and must stay in the constructor's order.
            return CompiledPluginRules(
                allPluginsAllowed,
                corporatePluginsAllowed,
                vendorPluginsMap,
                individualBundledPlugins,
                individualCorporatePluginsByVersion,
                individualCorporatePluginsByChannel,
                individualMarketplacePlugins
            )
        }

        /**
         * A CustomMarketplaceVersion yields its own version string, and any other kind yields
         * "ALL".
         */
        private fun asKey(version: MarketplaceVersion): String = when (version) {
            is MarketplaceVersion.CustomMarketplaceVersion -> version.version
            else -> "ALL"
        }

        /**
         * The "LATEST" and "ALL" keys share one namespace with real version names, so a version
         * literally named "ALL" would collide with the catch-all key.
         */
        private fun asKey(version: InternalRepositoryVersion): String = when (version) {
            is InternalRepositoryVersion.LatestInternalRepositoryVersion -> "LATEST"
            is InternalRepositoryVersion.SpecificInternalRepositoryVersion -> version.version.name
            else -> "ALL"
        }
    }
}
