/*
 * Asks a running IDE to offer an update to a given build. The payload uses the build id as action
 * id and the version name as text, both top level and inside the update block. If the IDE accepts,
 * a usage counter is logged and then the channel update starts; any other status is only logged.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance

import org.tinylog.kotlin.Logger

class IntelliJUpdateAvailableNotification(
  override val toolInstance: ToolInstance,
  private val channelId: ChannelId,
  private val build: ToolBuild,
  private val toolManager: ToolManager,
  private val statisticsManager: StatisticsManager,
) : IntelliJNotification {

  override val apiPath: String
    get() = "update-notification"

  override fun toApiNotification(): IntelliJApiNotification {
    val actionId = build.build.id
    val stringPayload = build.version.name
    return IntelliJApiNotification(
      actionId,
      stringPayload,
      NotificationPayload(update = Update(actionId, stringPayload)),
    )
  }

  override fun handle(response: IntelliJNotificationApiResponse) {
    // Anything other than the exact status "accepted" counts as a refusal, including the default
    // "declined" used when the field is missing.
    if (response.status != "accepted") {
      Logger.info("Update of ${toolInstance.channel.installationDirectory} declined from IDE")
      return
    }

    statisticsManager.logger.logVararg(Fus.Counters.IdeIntegration.notification) {
      action = "update"
      tool = toolInstance.tool.toolId
      // from is the build number now installed, and to is the offered build id.
      from = toolInstance.tool.buildNumber
      to = build.build.id
    }

    Logger.info("Starting update of ${toolInstance.channel.installationDirectory} after confirmation from IDE")

    toolManager.update(channelId)
  }
}
