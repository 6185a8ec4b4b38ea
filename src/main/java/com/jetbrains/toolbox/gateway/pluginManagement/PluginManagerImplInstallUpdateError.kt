/*
 * Shows a failed plugin install or update to the user as an in-app snackbar.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.MarketplacePluginUpdate
import com.jetbrains.toolbox.i18n.localize

private suspend fun PluginManagerImpl.showInstallUpdateError(e: Exception, update: MarketplacePluginUpdate) {
  // Marketplace errors use their own localized text; any other exception uses its message, or a
  // generic text naming the plugin id and version if the message is null.
  val errorMessage = when (e) {
    is MarketplaceException -> e.localizableMessage.localize(i18n)
    else -> {
      e.message
        ?: i18n.tr(
          "Failed to install plugin {{pluginName}} {{pluginVersion}}",
          "pluginName" to update.xmlId.value,
          "pluginVersion" to update.version
        )
    }
  }


  snackbarManager.showSnackbar(snackbarManager.inAppNotification(errorMessage))
}
