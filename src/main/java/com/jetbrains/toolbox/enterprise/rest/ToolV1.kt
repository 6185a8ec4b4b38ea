package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

/**
 * Describes a tool.
 *
 * @property appType The tool type.
 * @property build The tool's build number.
 * @property vmOptions Virtual machine options.
 * @property disabledPlugins Disabled plugin options.
 * @property enabledPlugins Enabled plugin options.
 * @property toolboxSettings Custom Toolbox settings.
 * @property notifications Configures tool notifications.
 */
@Serializable
data class ToolV1(
    val appType: ApplicationType,
    val build: BuildNumber,
    val vmOptions: VmOptionsV1 = VmOptionsV1(),
    val disabledPlugins: DisabledPluginOptionsV1 = DisabledPluginOptionsV1(),
    val enabledPlugins: EnabledPluginOptionsV1 = EnabledPluginOptionsV1(),
    val toolboxSettings: EnterpriseToolboxSettings? = null,
    val notifications: ToolNotifications = ToolNotifications()
)
