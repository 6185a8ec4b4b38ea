package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import kotlinx.coroutines.flow.StateFlow

/**
 * config holds the current enterprise config; null means none is held.
 */
interface EnterpriseConfigManager {
  val config: StateFlow<EnterpriseConfig?>
  suspend fun acceptConfigFromLink(suggestion: ToolboxEnterpriseMachineConfigSuggestion)
  suspend fun leaveOrganization()
  fun watchConfigFilesForChanges(watcher: FileSystemWatcher)
}
