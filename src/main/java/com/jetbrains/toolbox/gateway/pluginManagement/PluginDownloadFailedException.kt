/*
 * Marks a failed plugin download. The detail message stays with the exception, while users see a
 * fixed, translatable retry hint.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/**
 * This exception is thrown when plugin download fails.
 */
class PluginDownloadFailedException(
  message: String,
  cause: Throwable? = null
) : MarketplaceException(message, cause) {
  override val localizableMessage: LocalizableString = trl("Failed to download plugin. Try again later.")
}
