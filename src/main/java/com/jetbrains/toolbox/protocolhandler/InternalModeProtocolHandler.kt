/*
 * Turns internal mode on or off when a toolbox URI with an "/internal/" path arrives, storing the
 * change in the settings, logging it and showing a translated notice. The dispatcher calls
 * canHandle to pick this handler, and then calls handle, which reads the rest of the path.
 */
package com.jetbrains.toolbox.protocolhandler

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateInternalSettings
import java.net.URI
import org.tinylog.kotlin.Logger

class InternalModeProtocolHandler(
  private val settingsManager: SettingsManager,
  private val notifications: Notifications,
  private val i18n: I18n,
  private val exitTrigger: ExitTrigger,
  private val appRestartInhibitor: AppRestartInhibitor,
  private val osIntegrationManager: OSIntegrationManager,
) : ProtocolHandler {

  /**
   * The host must be exactly "toolbox"; an opaque URI has a null host and is rejected.
   */
  override fun canHandle(uri: URI) =
    uri.host == "toolbox" && uri.path.startsWith("/internal/")

  override suspend fun handle(uri: URI) {
    // Strip the "/internal/" prefix guaranteed by canHandle
    val path = uri.path.substring(10)
    // Any other remainder, such as "enable/" or "", matches no branch and is ignored without a log
    // entry.
    when (path) {
      "enable" -> {
        // copy keeps every other internal setting and changes only enabled.
        settingsManager.updateInternalSettings { it: InternalSettings -> it.copy(enabled = true) }
        Logger.info("Internal mode enabled")
        notifications.showInfoMessage(i18n.tr("Internal mode enabled"))
      }

      "disable" -> {
        settingsManager.updateInternalSettings { it: InternalSettings -> it.copy(enabled = false) }
        Logger.info("Internal mode disabled")
        notifications.showInfoMessage(i18n.tr("Internal mode disabled"))
      }
    }
  }
}
