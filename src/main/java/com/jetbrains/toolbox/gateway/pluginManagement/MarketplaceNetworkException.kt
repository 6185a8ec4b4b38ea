/*
 * Reports a network failure with fixed localized text for the user, while the detailed message and
 * cause passed to the constructor are kept apart from it.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/**
 * Exception for network-related errors.
 */
internal class MarketplaceNetworkException(
  message: String,
  cause: Throwable? = null
) : MarketplaceException(message, cause) {
  override val localizableMessage: LocalizableString =
    trl("Failed to download plugin due to network issues. Check your connection and try again.")
}
