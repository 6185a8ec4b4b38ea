/*
 * Works out, for one tool instance, which plugin IDs the IDE's disabled-plugins list should hold
 * under enterprise policy, and which enterprise settings to persist for the next run.
 * calculateChanges reads the current disabled IDs through the first matching
 * ToolDisabledPluginsManager and computes enable changes. It then computes disable changes, either
 * from compiled plugin rules or from the plain disabled list, and merges everything into one new
 * ID set. Each change is split into immediate and postponable. Settings persisted earlier on the
 * channel's enterprise data are compared against so that non-forced settings already applied are
 * not applied again.
 */
package com.jetbrains.toolbox.enterprise.plugins.disabled

import com.jetbrains.toolbox.enterprise.configuration.without
import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.rest.DisabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.LoadedPluginInfo
import com.jetbrains.toolbox.enterprise.rest.Origin
import com.jetbrains.toolbox.enterprise.rest.PluginRule
import com.jetbrains.toolbox.enterprise.rest.PluginRuleAction
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingWithPluginInfo
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import org.tinylog.kotlin.Logger

/**
 * Managers are tried in list order; only the first whose matches accepts the tool instance is
 * asked for disabled IDs.
 */
class EnterpriseDisabledPluginsChangesCalculator internal constructor(
    private val toolDisabledPluginsManagers: List<ToolDisabledPluginsManager>,
) {

    /**
     * Calculates which plugins should be enabled or disabled for given toolInstance.
     *
     * @param toolInstance - tool instance for which we want to get currently enabled/disabled plugins
     * @param enterpriseDisabledPlugins - enterprise plugins disabled
     * @param enterpriseEnabledPlugins - enterprise plugins enabled
     * @param installedPlugins - currently installed plugins on the toolInstance
     * @param pluginRules - Set of rules that controls allowed plugins on user machine.
     */
    suspend fun calculateChanges(
        toolInstance: ToolInstance,
        enterpriseDisabledPlugins: DisabledPluginOptionsV2,
        enterpriseEnabledPlugins: EnabledPluginOptionsV2,
        installedPlugins: LoadedPlugins,
        pluginRules: List<PluginRule>?,
    ): DisabledChangesCalculatedResult {
        val channel = toolInstance.channel

        // Returns before the disabled list is read when every policy input is empty, so both
        // to-persist lists come back empty here.
        if (enterpriseDisabledPlugins.disabled.isEmpty() && enterpriseDisabledPlugins.notDisabled.isEmpty() && (pluginRules.isNullOrEmpty()) && enterpriseEnabledPlugins.autoInstalled.isEmpty()) {
            return DisabledChangesCalculatedResult(Result.NoChanges, emptyList(), emptyList())
        }

        Logger.info("Filtering out TBE disabled plugins to apply to " + displayNameWithVersion(toolInstance.channel, toolInstance.tool))

        // No matching manager, or a null list from it, gives an empty set, which is then treated
        // as nothing currently disabled.
        val actualIdeDisabledPluginIds = try {
            toolDisabledPluginsManagers.firstOrNull { it.matches(toolInstance) }
                ?.getDisabledPluginsIds(toolInstance)
                ?.map { it.id }
                ?.toSet() ?: emptySet()
        } catch (e: Throwable) {
            Logger.error(e, "Can't calculate disabled plugins changes for " + displayNameWithVersion(toolInstance.channel, toolInstance.tool))
            // Disabled plugins can't be read: keep the previously persisted enterprise plugins
            return DisabledChangesCalculatedResult(
                result = Result.MissingDisabledPluginsFile,
                disabledPluginsToPersist = channel.enterprise?.enterpriseDisabledPlugins ?: emptyList(),
                enabledPluginsToPersist = channel.enterprise?.enterpriseNotDisabledPlugins ?: emptyList(),
            )
        }

        // Destructuring follows PostponableAndImmediatePluginUpdates declaration order, so the
        // first value is postponable and the second immediate.
        val (postponableEnableChanges, immediateEnableChanges) = getPluginsToEnable(
            channel,
            enterpriseDisabledPlugins.notDisabled,
            enterpriseEnabledPlugins.autoInstalled.map { it.enterpriseSetting },
            installedPlugins,
            actualIdeDisabledPluginIds
        )

        // Plugins about to be enabled are removed first so the disable step may re-add them.
        // Example: actual {a,b}, enabling a gives {b}, so a rule that disables a still counts as a
        // change.
        val actualIdeDisabledPluginsBeforeDisable =
            actualIdeDisabledPluginIds - immediateEnableChanges.toId() - postponableEnableChanges.toId()

        // The rule path needs non-null rules and a Known plugin list with apiVersion of at least
        // 2. Any other LoadedPlugins counts as version 0 and takes the plain-list path; an empty
        // but non-null rule list still takes the rule path.
        val (disabledChanges, disabledPluginsToPersist) = if (pluginRules != null && ((installedPlugins as? LoadedPlugins.Known)?.apiVersion ?: 0L) >= 2L) {
            // Persisted disabled settings without a version are dropped; the rest become
            // LoadedPluginInfo keyed by ID, with a later duplicate ID replacing an earlier one.
            val previouslyInstalledPlugins = channel.enterprise?.enterpriseDisabledPlugins
                ?.filter { it.pluginVersion != null }
                ?.map { pluginInfo ->
                    LoadedPluginInfo(
                        pluginId = pluginInfo.pluginId,
                        pluginVersion = pluginInfo.pluginVersion!!,
                        vendor = pluginInfo.vendor,
                        channel = pluginInfo.channel,
                        origin = pluginInfo.origin,
                    )
                }
                ?.associateBy { it.pluginId }
                ?: emptyMap()

            // Installed plugins are passed through mapOrDefault with an empty map as the fallback
            // value.
            processDisabledRules(
                pluginRules,
                installedPlugins.mapOrDefault(emptyMap(), { it }),
                previouslyInstalledPlugins,
                actualIdeDisabledPluginsBeforeDisable,
            )
        } else {
            // On this path the whole configured disabled list is persisted, even entries that
            // produce no change.
            val disabledPluginsInfo = enterpriseDisabledPlugins.disabled.map { it.toEnterpriseSettingWithPluginInfo() }

            val (postponableDisableChanges, immediateDisableChanges) = getPluginsToDisable(
                channel,
                disabledPluginsInfo,
                installedPlugins
            )

            // Drops plugins already in the IDE list (after enables were removed), so they are not
            // reported as disable changes.
            PostponableAndImmediatePluginUpdates(
                filterMissingPluginsToDisable(postponableDisableChanges, actualIdeDisabledPluginsBeforeDisable),
                filterMissingPluginsToDisable(immediateDisableChanges, actualIdeDisabledPluginsBeforeDisable)
            ) to disabledPluginsInfo
        }

        val (postponableDisableChanges, immediateDisableChanges) = disabledChanges

        // Disables are added after enables are subtracted, so an ID in both wins as disabled.
        // Example: actual {a,b}, immediate enable {b}, disable {c} gives {a,c}.
        val toWrite = actualIdeDisabledPluginIds - immediateEnableChanges.toId() - postponableEnableChanges.toId() +
                immediateDisableChanges.toId() + postponableDisableChanges.toId()
        // Compared as sets, so policy that only repeats the current state yields NoChanges even
        // when the change lists are non-empty.
        val changes = if (toWrite != actualIdeDisabledPluginIds) {
            Result.Changes(
                disabledPlugins = toWrite.toList(),
                immediateDisableChanges = immediateDisableChanges,
                postponableDisableChanges = postponableDisableChanges,
                immediateEnableChanges = immediateEnableChanges,
                postponableEnableChanges = postponableEnableChanges,
            )
        } else {
            Result.NoChanges
        }
        // Immediate enables include forced required auto-installed plugins, which are not in
        // notDisabled; distinct removes repeats already in that list.
        val enabledPluginsToPersist =
            (enterpriseDisabledPlugins.notDisabled.map { it.toEnterpriseSettingWithPluginInfo() } + immediateEnableChanges).distinct()
        return DisabledChangesCalculatedResult(changes, disabledPluginsToPersist, enabledPluginsToPersist)
    }

    /**
     * Persisted disabled plugins that still match are checked without skipping IDs in the IDE
     * list, so they stay persisted. They are removed from the new disables with without, so only
     * new matches become immediate disable changes.
     */
    private fun processDisabledRules(
        disabledRules: List<PluginRule>,
        installedPlugins: Map<PluginId, LoadedPluginInfo>,
        previouslyInstalledPlugins: Map<PluginId, LoadedPluginInfo>,
        actualIdeDisabledPluginIds: Set<String>,
    ): Pair<PostponableAndImmediatePluginUpdates, List<EnterpriseSettingWithPluginInfo>> {
        val rules = CompiledPluginRules.from(disabledRules)
        val previouslyInstalledPluginsThatStillMatch =
            filterMatchingPlugins(actualIdeDisabledPluginIds, rules, previouslyInstalledPlugins, false)
        val pluginsToDisable =
            filterMatchingPlugins(
                actualIdeDisabledPluginIds,
                rules,
                installedPlugins,
            ).without(previouslyInstalledPluginsThatStillMatch)
        return PostponableAndImmediatePluginUpdates(
            immediate = pluginsToDisable,
        ) to (pluginsToDisable + previouslyInstalledPluginsThatStillMatch).distinctBy { it.pluginId }
    }

    /**
     * Keeps only settings whose ID is not already in the given disabled set.
     */
    private fun filterMissingPluginsToDisable(
        toDisable: List<EnterpriseSettingWithPluginInfo>,
        actualIdeDisabledPluginIds: Set<String>,
    ) = toDisable.filter { !actualIdeDisabledPluginIds.contains(it.pluginId.id) }

    private fun List<EnterpriseSettingWithPluginInfo>.toId(): Set<String> =
        map { it.pluginId.id }.toSet()

    /**
     * Configured not-disabled settings are dropped when the same setting was persisted last time,
     * unless forced, and when the plugin is installed per alreadyEnabled. Those currently in the
     * IDE disabled list become immediate, the rest postponable. Forced required plugins are always
     * immediate and skip both filters.
     */
    private fun getPluginsToEnable(
        channel: Channel,
        notDisabledPlugins: List<EnterpriseSetting>,
        requiredPlugins: List<EnterpriseSetting>,
        installedPlugins: LoadedPlugins,
        actualIdeDisabledPluginIds: Set<String>,
    ): PostponableAndImmediatePluginUpdates {
        val previousTbeNotDisabledPlugins =
            channel.enterprise?.enterpriseNotDisabledPlugins?.map { it.toEnterpriseSetting() }
                ?.toSet()
                ?: emptySet()
        val (immediateUpdate, postponableUpdate) = notDisabledPlugins.filter {
            it.forced || !previousTbeNotDisabledPlugins.contains(it)
        }.filterNot { alreadyEnabled(installedPlugins, it) }
            .partition { actualIdeDisabledPluginIds.contains(it.value) }
        return PostponableAndImmediatePluginUpdates(
            postponable = postponableUpdate.map { it.toEnterpriseSettingWithPluginInfo() },
            immediate = (immediateUpdate + requiredPlugins.filter { it.forced })
                .map { it.toEnterpriseSettingWithPluginInfo() })
    }

    /**
     * Skips settings equal to a persisted disabled one unless forced, then makes installed plugins
     * immediate and the rest postponable.
     */
    private fun getPluginsToDisable(
        channel: Channel,
        disabledPlugins: List<EnterpriseSettingWithPluginInfo>,
        installedPlugins: LoadedPlugins,
    ): PostponableAndImmediatePluginUpdates {
        val previousTbeDisabledPlugins = channel.enterprise?.enterpriseDisabledPlugins?.toSet() ?: emptySet()
        val (immediateUpdate, postponableUpdate) = disabledPlugins
            .filter { it.forced || !previousTbeDisabledPlugins.contains(it) }
            .partition { immediateUpdateRequired(installedPlugins, it) }
        return PostponableAndImmediatePluginUpdates(
            immediate = immediateUpdate,
            postponable = postponableUpdate,
        )
    }

    /**
     * If there is currently installed plugin, it should be disabled immediately.
     * Otherwise, the change can be postponed. Unknown installed plugins require an immediate update.
     */
    fun immediateUpdateRequired(
        installedPlugins: LoadedPlugins,
        plugin: EnterpriseSettingWithPluginInfo,
    ) = installedPlugins.mapOrDefault(true) { it.containsKey(PluginId(plugin.pluginId.id)) }

    /**
     * Checks only that the ID is among installed plugins; when mapOrDefault falls back, false is
     * returned, so nothing is filtered out.
     */
    fun alreadyEnabled(
        installedPlugins: LoadedPlugins,
        plugin: EnterpriseSetting,
    ) = installedPlugins.mapOrDefault(false) { it.containsKey(PluginId(plugin.value)) }

    /**
     * Appends a setting only for DISABLE, RESTRICT or FORCE_RESTRICT; a null or other action
     * returns acc unchanged. forced is true only for FORCE_RESTRICT.
     */
    private fun appendToAccIfNeedToDisable(
        acc: List<EnterpriseSettingWithPluginInfo>,
        ruleAction: PluginRuleAction?,
        pluginInfo: LoadedPluginInfo
    ): List<EnterpriseSettingWithPluginInfo> {
        if (ruleAction == null) return acc

        val shouldDisablePlugin = when (ruleAction) {
            PluginRuleAction.DISABLE,
            PluginRuleAction.RESTRICT,
            PluginRuleAction.FORCE_RESTRICT,
                -> true

            else -> false
        }

        if (!shouldDisablePlugin) return acc

        val setting = EnterpriseSettingWithPluginInfo(
            pluginId = pluginInfo.pluginId,
            forced = ruleAction == PluginRuleAction.FORCE_RESTRICT,
            null,
            vendor = pluginInfo.vendor,
            pluginVersion = pluginInfo.pluginVersion,
            channel = pluginInfo.channel,
            origin = pluginInfo.origin,
        )
        return acc + setting
    }

    /**
     * Folds installed plugins into disable settings. Bundled plugins match only an individual
     * rule, with no default. Corporate plugins try exact version, then "ALL", then channel, then
     * corporatePluginsAllowed. Other origins try exact version, "ALL", vendor, then
     * allPluginsAllowed.
     */
    private fun filterMatchingPlugins(
        actualIdeDisabledPluginIds: Set<String>,
        rules: CompiledPluginRules,
        installedPlugins: Map<PluginId, LoadedPluginInfo>,
        checkIfPluginIsInDisableTxt: Boolean = true,
    ): List<EnterpriseSettingWithPluginInfo> {
        return installedPlugins
            .filter { it.key.id != "org.jetbrains.toolbox-enterprise-client" }
            .entries
            .fold(emptyList()) { acc, (pluginId, pluginInfo) ->
                val pluginId = pluginId.id
                // && binds tighter than ||, so the IDE disabled-list check applies only when
                // checkIfPluginIsInDisableTxt is true; internal and unknown origins are never
                // disabled.
                if (pluginId == "org.jetbrains.toolbox-enterprise-client"
                    || pluginInfo.origin == Origin.INTERNAL
                    || pluginInfo.origin == Origin.UNKNOWN
                    // skip plugins already listed as disabled in the IDE
                    || checkIfPluginIsInDisableTxt && actualIdeDisabledPluginIds.contains(pluginId)
                ) {
                    return@fold acc
                }

                when (pluginInfo.origin) {
                    Origin.BUNDLED -> {
                        appendToAccIfNeedToDisable(acc, rules.individualBundledPlugins[pluginId], pluginInfo)
                    }

                    Origin.CORPORATE -> {
                        // Example: version 1.2 with rules {"ALL": DISABLE} and no "1.2" key
                        // resolves to DISABLE before channel or default rules are consulted.
                        val ruleAction = rules.individualCorporatePluginsByVersion[pluginId]?.get(pluginInfo.pluginVersion.value)
                            ?: rules.individualCorporatePluginsByVersion[pluginId]?.get("ALL")
                            ?: rules.individualCorporatePluginsByChannel[pluginId]?.get(pluginInfo.channel)
                            ?: rules.corporatePluginsAllowed

                        appendToAccIfNeedToDisable(acc, ruleAction, pluginInfo)
                    }

                    else -> {
                        val pluginVersion: String = pluginInfo.pluginVersion.value
                        val ruleAction = rules.individualMarketplacePlugins[pluginId]?.get(pluginVersion)
                            ?: rules.individualMarketplacePlugins[pluginId]?.get("ALL")
                            ?: pluginInfo.vendor?.let { rules.vendorPlugins[it] }
                            ?: rules.allPluginsAllowed

                        appendToAccIfNeedToDisable(acc, ruleAction, pluginInfo)
                    }
                }
            }
    }

    /**
     * NoChanges and MissingDisabledPluginsFile carry no data; only Changes holds the new disabled
     * ID list and the split change lists.
     */
    sealed class Result {
        data object NoChanges : Result()
        data object MissingDisabledPluginsFile : Result()
        data class Changes(
            val disabledPlugins: List<String>,
            val immediateDisableChanges: List<EnterpriseSettingWithPluginInfo>,
            val postponableDisableChanges: List<EnterpriseSettingWithPluginInfo>,
            val immediateEnableChanges: List<EnterpriseSettingWithPluginInfo>,
            val postponableEnableChanges: List<EnterpriseSettingWithPluginInfo>,
        ) : Result() {
            /**
             * Immediate entries come first in both combined lists.
             */
            val enterpriseDisabledPlugins get() = immediateDisableChanges + postponableDisableChanges
            val enterpriseNotDisabledPlugins get() = immediateEnableChanges + postponableEnableChanges
            /**
             * True when any change, enable or disable, is immediate; postponable changes alone
             * leave it false.
             */
            val doesRequireImmediateUpdate get() = immediateEnableChanges.isNotEmpty() || immediateDisableChanges.isNotEmpty()
        }
    }

    /**
     * Pairs the outcome with the settings to persist, which later runs read back through
     * channel.enterprise to skip already-applied non-forced settings.
     */
    data class DisabledChangesCalculatedResult(
        val result: Result,
        val disabledPluginsToPersist: List<EnterpriseSettingWithPluginInfo>,
        val enabledPluginsToPersist: List<EnterpriseSettingWithPluginInfo>,
    )

    /**
     * Both lists default to empty, so the rule path sets only immediate and leaves postponable
     * empty.
     */
    private data class PostponableAndImmediatePluginUpdates(
        val postponable: List<EnterpriseSettingWithPluginInfo> = emptyList(),
        val immediate: List<EnterpriseSettingWithPluginInfo> = emptyList(),
    )
}
