package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * A plugin marketplace failure: the message is for the log, [localizableMessage] is what the user sees.
 */
abstract class MarketplaceException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    abstract val localizableMessage: LocalizableString
}
