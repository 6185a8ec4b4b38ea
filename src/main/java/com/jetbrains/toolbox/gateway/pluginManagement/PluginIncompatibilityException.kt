/*
 * Signals that a plugin can't be used with the running Toolbox App. The constructor message
 * carries the details, while the localized text shown to users is fixed.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/**
 * This exception is thrown when plugin incompatibility prevents operation.
 */
class PluginIncompatibilityException(
  message: String,
  cause: Throwable? = null
) : MarketplaceException(message, cause) {
  override val localizableMessage: LocalizableString = trl("This plugin is not compatible with your current version of Toolbox App")
}
