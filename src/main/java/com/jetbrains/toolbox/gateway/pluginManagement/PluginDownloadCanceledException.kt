package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/**
 * This exception is thrown when plugin download is cancelled.
 */
class PluginDownloadCanceledException(
  message: String = "Plugin download was cancelled",
  cause: Throwable? = null
) : MarketplaceException(message, cause) {
  /**
   * Users always see this fixed text; the constructor message stays only in the exception's own
   * message.
   */
  override val localizableMessage: LocalizableString = trl("Plugin download was cancelled")
}
