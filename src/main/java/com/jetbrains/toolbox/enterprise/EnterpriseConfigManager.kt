/*
 * Manages the enterprise config, exposing the current one as a StateFlow where null means no
 * config is present. Links, leaving the organization, and file watching update this state. The
 * helper extensions treat a null config as not admin-level and without overridden authorization.
 * isConnected maps the config flow to whether a config is present.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import kotlinx.coroutines.flow.StateFlow
import com.jetbrains.toolbox.common.coroutines.flow.mapState

interface EnterpriseConfigManager {
  val config: StateFlow<EnterpriseConfig?>
  suspend fun acceptConfigFromLink(suggestion: ToolboxEnterpriseMachineConfigSuggestion)
  suspend fun leaveOrganization()
  fun watchConfigFilesForChanges(watcher: FileSystemWatcher)
}

fun EnterpriseConfig?.isAdminLevelConfig(): Boolean {
    return this?.isAdminLevel ?: false
}

fun EnterpriseConfig?.isOverriddenAuth(): Boolean {
    return this?.machineConfig?.overriddenAuthorization != null
}

val EnterpriseConfigManager.isConnected: StateFlow<Boolean>
    get() = config.mapState { it != null }
