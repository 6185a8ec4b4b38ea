/*
 * Routes URIs on the "gateway" host to a dev environment provider, after rewriting short path
 * aliases to full plugin ids. When no provider matches, it waits for the first plugin load and
 * retries. It then looks for an installable plugin whose id starts the path, asks the user in a
 * snackbar, installs it and handles the same URI again. The "/installUnsigned" path instead
 * installs a local plugin file after confirmation, and only when the build allows unsigned
 * plugins.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.common.extensions.withPath
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class GatewayProtocolHandler(
  private val environmentManager: DevEnvironmentManager,
  private val pluginManager: PluginManager,
  private val snackbarManager: SnackbarManager,
  private val windowManager: WindowManager,
  private val i18n: I18n
) : ProtocolHandler {
  override fun canHandle(uri: URI): Boolean {
    // Accepts only the gateway host and turns down its /enable and /disable paths.
    return uri.host == "gateway" && uri.path != "/enable" && uri.path != "/disable"
  }

  override suspend fun handle(uri: URI) {
    var uri = uri
    // Only the first alias that matches is rewritten.
    for ((key, value) in extPlugins) {
      if (uri.path.startsWith("/$key/") || uri.path == "/$key") {
        // For example, "/some_test_plugin/open" becomes "/some.test.plugin.id/open"; because the
        // check wants "/$key/" or an exact "/$key", "/some_test_pluginX" is left alone.
        uri = uri.withPath(uri.path.replaceFirst("/$key", "/" + value))
        break
      }
    }

    if (uri.path.startsWith("/installUnsigned")) {
      installUnsigned(uri)
      return
    }
    // The first try uses whatever providers are registered right now.
    if (handleUrlByProviders(uri)) return

    Logger.warn("Cannot find a provider for $uri, will try to wait for plugin loading")
    // Providers registered by plugins that are still loading only appear after this, so the lookup
    // runs a second time.
    pluginManager.awaitInitialLoading()
    if (handleUrlByProviders(uri)) return

    val availablePlugins = pluginManager.availablePluginsForInstallation.first()
    // The match is a plain prefix test against the path, and the first plugin in list order wins.
    val plugin = availablePlugins.firstOrNull { uri.path.startsWith("/${it.xmlId}") }
    if (plugin == null) {
      Logger.warn("Cannot find a provider for $uri, and no plugin is available")
      return
    }
    windowManager.showWindow()
    delay(500)
    val result = snackbarManager.showSnackbar(
      SnackbarInfo(
        header = i18n.tr("{{pluginName}} plugin is required", "pluginName" to plugin.name),
        body = i18n.tr("To work with {{pluginName}}, install the plugin", "pluginName" to plugin.name),
        actionLabel = i18n.tr("Install"),
        dismissLabel = i18n.tr("Cancel"),
        notificationType = FusEnums.NotificationType.PLUGIN_INSTALL_VIA_LINK,
        id = "install plugin ${plugin.xmlId}"
      )
    )
    // Any answer other than the primary Install action, dismissal included, stops here.
    if (result != SnackbarResult.PrimaryAction) {
      Logger.info { "User rejected plugin ${plugin.xmlId} installation with $result" }
      return
    }

    Logger.info { "User accepted plugin ${plugin.xmlId} installation" }
    pluginManager.install(plugin.xmlId)
    // Recurses with the rewritten URI, so the newly installed plugin's provider gets the original
    // request.
    handle(uri)
  }

  private suspend fun installUnsigned(uri: URI) {
    if (!Build.allowUnsignedPlugins) {
      Logger.warn("Installing unsigned plugins is disabled")
      return
    }
    val queryParams = uri.parseQuery()
    val pluginFile = queryParams["file"]
    if (pluginFile == null) {
      Logger.error("Cannot install unsigned plugin: 'file' param is missing in the URI")
      return
    }
    // The decoded value is used directly as a local filesystem path for installation.
    val path = URLDecoder.decode(pluginFile, "UTF-8")
    windowManager.showWindow()
    delay(500)
    val result = snackbarManager.showSnackbar(
      SnackbarInfo(
        header = i18n.tr("Install unsigned plugin?"),
        body = i18n.tr("The plugin {{pluginFile}} is not signed. Do you want to install it?", "pluginFile" to path),
        actionLabel = i18n.tr("Install"),
        dismissLabel = i18n.tr("Cancel"),
        notificationType = FusEnums.NotificationType.PLUGIN_INSTALL_VIA_LINK,
        id = "install unsigned plugin"
      )
    )
    if (result != SnackbarResult.PrimaryAction) {
      Logger.info { "User rejected unsigned plugin $path installation with $result" }
      return
    }
    Logger.info { "User accepted unsigned plugin $path installation" }
    pluginManager.install(path.toPath())
  }

  private suspend fun handleUrlByProviders(uri: URI): Boolean {
    // Reads a snapshot of the current provider list and takes the first provider whose id starts
    // the path.
    val provider = environmentManager.providers.value.firstOrNull {
      uri.path.startsWith("/${it.id}")
    } ?: return false
    provider.handleUri(uri)
    return true
  }

  /**
   * Maps short path segments to the plugin ids that providers and installable plugins are matched
   * against.
   */
  private val extPlugins = mapOf(
    "coder" to "com.coder.toolbox",
    "gitpod" to "io.gitpod.flex.toolbox",
    "some_test_plugin" to "some.test.plugin.id",
  )
}
