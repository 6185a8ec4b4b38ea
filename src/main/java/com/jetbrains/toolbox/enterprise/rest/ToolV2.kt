/*
 * Holds one tool's enterprise configuration, decoded with kotlinx.serialization, and renders it as
 * a readable one-line description. It pairs an application type and build with VM options, plugin
 * lists, optional plugin rules, optional Toolbox settings and notifications. buildDescription
 * walks the four option lists in a fixed order, then toolboxSettings and notifications, skipping
 * empty or absent parts. pluginRules is never printed.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

/**
 * Fields left out of the input take the empty defaults below, while pluginRules and
 * toolboxSettings stay null; vmOptions is read through VmOptionsV2Deserializer.
 */
@Serializable
data class ToolV2(
    val appType: ApplicationType,
    val build: BuildNumber,
    @Serializable(with = VmOptionsV2Deserializer::class)
    val vmOptions: VmOptionsV2 = VmOptionsV2(),
    val disabledPlugins: DisabledPluginOptionsV2 = DisabledPluginOptionsV2(),
    val enabledPlugins: EnabledPluginOptionsV2 = EnabledPluginOptionsV2(),
    val pluginRules: List<PluginRule>? = null,
    val toolboxSettings: EnterpriseToolboxSettings? = null,
    val notifications: ToolNotifications = ToolNotifications()
) {
    fun buildDescription(compact: Boolean = true): String {
        val sb = StringBuilder()
        sb.append("ToolV2(")
        sb.append("appType=${appType}; ")
        sb.append("build=${build}; ")

        // In compact mode, which is the default, each list keeps only its first 15 entries, so 40
        // disabled plugins print as 15.
        val newVmOptions = if (compact) vmOptions.enterpriseVmOptions.take(15) else vmOptions.enterpriseVmOptions
        val newDisabledPlugins = if (compact) disabledPlugins.disabled.take(15) else disabledPlugins.disabled
        val newNotDisabledPlugins = if (compact) disabledPlugins.notDisabled.take(15) else disabledPlugins.notDisabled
        val newAutoInstalledPlugins = if (compact) enabledPlugins.autoInstalled.take(15) else enabledPlugins.autoInstalled

        // An empty list prints no label at all; entries are joined by ", " and each section ends
        // with "; ".
        if (newVmOptions.isNotEmpty()) {
            sb.append("enterpriseVmOptions=")
            newVmOptions.forEachIndexed { i, v ->
                if (i != 0) sb.append(", ")
                sb.append("[value=${v.option.value}; provisionMode=${v.provisionMode}]")
            }
            sb.append("; ")
        }

        if (newDisabledPlugins.isNotEmpty()) {
            sb.append("disabledPlugins=")
            newDisabledPlugins.forEachIndexed { i, v ->
                if (i != 0) sb.append(", ")
                sb.append("[value=${v.value}; forced=${v.forced}]")
            }
            sb.append("; ")
        }

        if (newNotDisabledPlugins.isNotEmpty()) {
            sb.append("notDisabledPlugins=")
            newNotDisabledPlugins.forEachIndexed { i, v ->
                if (i != 0) sb.append(", ")
                sb.append("[value=${v.value}; forced=${v.forced}]")
            }
            sb.append("; ")
        }

        if (newAutoInstalledPlugins.isNotEmpty()) {
            sb.append("autoInstalledPlugins=")
            newAutoInstalledPlugins.forEachIndexed { i, v ->
                if (i != 0) sb.append(", ")
                // A null version or source prints as the text null.
                sb.append("[value=${v.enterpriseSetting.value}; forced=${v.enterpriseSetting.forced}; url=${v.url}; version=${v.version ?: "null"}; channel=${v.channel.value}; source=${v.source?.value}]")
            }
            sb.append("; ")
        }

        toolboxSettings?.let {
            sb.append("toolboxSettings=${it}; ")
        }

        // Notifications are always printed last, with no separator before the closing parenthesis.
        sb.append("notifications=$notifications")
        sb.append(")")
        return sb.toString()
    }
}
