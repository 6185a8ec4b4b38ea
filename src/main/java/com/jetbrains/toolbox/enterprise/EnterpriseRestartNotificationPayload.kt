/*
 * Holds a restart notification's kind, caption and details, plus the plugin IDs, VM option values
 * and plugin values it concerns, as one serializable value.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

@Serializable
public data class EnterpriseRestartNotificationPayload(
    val kind: EnterpriseRestartNotificationKind,
    val caption: String,
    val details: String,
    val requiredPluginIds: List<String>,
    val disabledPluginIds: List<String>,
    val notDisabledPluginIds: List<String>,
    val vmOptions: List<VmOptionValue>,
    val requiredPlugins: List<RequiredPluginValue>,
    val disabledPlugins: List<DisabledPluginValue>,
)
