/*
 * Configuration step that logs a restriction notification and stamps it onto a tool instance
 * through EnterpriseToolInstanceUpdater. The notification may be null and is passed along and
 * logged as it is. The step does no other work on the instance, and it keeps the default display
 * name from the interface.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import org.tinylog.kotlin.Logger

class EnterpriseRestrictionNotificationConfigurationStep(
  private val ideExpiration: ToolNotification?,
) : EnterpriseToolConfigurationStep {
  override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
    Logger.info("Applying restriction notification $ideExpiration to ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
    return EnterpriseToolInstanceUpdater.updateToolInstanceWithRestrictionNotification(toolInstance, ideExpiration)
  }
}
