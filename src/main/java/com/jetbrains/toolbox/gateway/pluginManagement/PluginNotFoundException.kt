package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/**
 * This exception is thrown when plugin is not found in the marketplace.
 */
class PluginNotFoundException(
  message: String,
  cause: Throwable? = null
) : MarketplaceException(message, cause) {
  /**
   * Fixed user-facing text; the constructor message stays only in the exception's own message.
   */
  override val localizableMessage: LocalizableString = trl("The requested plugin could not be found in the marketplace")
}
