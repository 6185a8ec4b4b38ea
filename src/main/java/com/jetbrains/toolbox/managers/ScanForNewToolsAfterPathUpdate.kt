/*
 * Reacts to updated tool locations by logging the change and asking the manager's local tool
 * provider for a complete scan.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import org.tinylog.kotlin.Logger

private suspend fun ToolManagerImpl.scanForNewToolsAfterPathUpdate(
    locations: Collection<EnvironmentDescriptor.ToolLocation>,
) {
    Logger.info("Tool paths are updated in the environment file, scan for new tools.")
    localToolProvider.initiateCompleteScan(false)
}
