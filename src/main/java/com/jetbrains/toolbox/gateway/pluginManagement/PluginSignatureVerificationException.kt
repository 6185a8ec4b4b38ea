/*
 * Marks a plugin whose signature check failed. Users see a fixed, translatable warning, while the
 * message and cause keep the technical detail.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/**
 * This exception is thrown when plugin signature verification fails.
 */
class PluginSignatureVerificationException(
  message: String,
  cause: Throwable? = null
) : MarketplaceException(message, cause) {
  override val localizableMessage: LocalizableString = trl("Plugin verification failed. The plugin may be corrupted or tampered with.")
}
