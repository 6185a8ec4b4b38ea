/*
 * Responds to updated tool settings by logging the change and scheduling an application list
 * refresh marked as a configuration change.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import org.tinylog.kotlin.Logger

private suspend fun ToolManagerImpl.refreshAfterToolSettingsUpdate(
    tools: EnvironmentDescriptor.Tools,
) {
    Logger.info("Tool settings are updated in the environment file")
    applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
}
