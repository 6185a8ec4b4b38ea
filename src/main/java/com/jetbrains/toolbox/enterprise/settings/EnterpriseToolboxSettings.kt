/*
 * Holds the enterprise-managed Toolbox settings as one kotlinx.serialization data class, with each
 * option wrapped in EnterpriseToolboxSetting. The two update intervals are read from JSON keys
 * ending in "Seconds" and pass through DurationAsWholeSecondsSerializer to become Duration values,
 * while customSettings keeps arbitrary JSON elements by key.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlin.time.Duration

/**
 * Every property has a default, so a key missing from the input decodes to null, an empty map, or
 * the fixed EnterpriseToolboxSetting values given here (true, false) or (false, false).
 */
@Serializable
data class EnterpriseToolboxSettings(
  val sendAnonymousUserStatistics: EnterpriseToolboxSetting<Boolean>? = null,
  val updateToolsAutomatically: EnterpriseToolboxSetting<Boolean>? = null,
  val updateToolboxAutomatically: EnterpriseToolboxSetting<Boolean>? = null,

  @SerialName("settingsUpdateIntervalSeconds")
  val settingsUpdateInterval: EnterpriseToolboxSetting<@Serializable(with = DurationAsWholeSecondsSerializer::class) Duration>? = null,

  @SerialName("forcedSettingsUpdateIntervalSeconds")
  val forcedSettingsUpdateInterval: EnterpriseToolboxSetting<@Serializable(with = DurationAsWholeSecondsSerializer::class) Duration>? = null,

  val showServicesTab: EnterpriseToolboxSetting<Boolean> = EnterpriseToolboxSetting(true, false),
  val showJetBrainsAccountLogin: EnterpriseToolboxSetting<Boolean> = EnterpriseToolboxSetting(true, false),

  val customSettings: Map<String, JsonElement> = emptyMap(),

  val enableGatewayIntegration: EnterpriseToolboxSetting<Boolean>? = null,
  val enableToolboxPlugins: EnterpriseToolboxSetting<Boolean>? = null,
  val allowUnmanagedIdeInstallation: EnterpriseToolboxSetting<Boolean> = EnterpriseToolboxSetting(false, false),
)
