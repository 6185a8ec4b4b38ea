/*
 * Asks a running IDE instance for its loaded plugins through a local HTTP endpoint and turns the
 * answer into LoadedPlugins. getLoadedPlugins checks that the instance is running, finds its local
 * address from its vmoptions, connects, reads the body as a string, decodes it into
 * LoadedPluginsData and maps each entry to a LoadedPluginInfo keyed by plugin id. Each of these
 * checks that fails returns LoadedPlugins.Unknown instead of an error.
 */
package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.rest.LoadedPluginInfo
import com.jetbrains.toolbox.enterprise.rest.Origin
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.serialization.Serializable
import org.tinylog.kotlin.Logger

/**
 * Fetches the plugins loaded by a running JetBrains IDE through its local HTTP endpoint.
 */
@Suppress("UnstableApiUsage")
class EnterpriseIntelliJToolLoadedPluginsClient(
  private val intellijAddressParser: IntelliJLocalAddressInfoProvider,
  private val httpUtilsConnector: HttpUtilsConnector,
  private val toolRunningStatusChecker: ToolRunningStatusChecker,
) {
  /**
   * When the JSON omits apiVersion it decodes as 1.
   */
  @Serializable
  data class LoadedPluginsData(val loadedPlugins: List<LoadedPlugin>, val apiVersion: Long = 1)

  /**
   * vendor, origin and channel may be missing from the JSON and then decode as null.
   */
  @Serializable
  data class LoadedPlugin(
    val pluginId: PluginId,
    val pluginVersion: BuildNumber,
    val vendor: String? = null,
    val origin: String? = null,
    val channel: String? = null,
  )

  suspend fun getLoadedPlugins(toolInstance: ToolInstance): LoadedPlugins {
    Logger.info { "Fetching loaded plugins for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}." }

    if (!toolRunningStatusChecker.isRunning(toolInstance)) {
      Logger.info { "Cannot fetch loaded plugins because ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} is not running." }
      return LoadedPlugins.Unknown
    }

    /**
     * Without an address the endpoint cannot be reached, so this returns Unknown without logging.
     */
    val address = intellijAddressParser.fromDefaultVmoptions(toolInstance) ?: run {
      return LoadedPlugins.Unknown
    }

    val response = httpUtilsConnector.connect("tbe-loaded-plugins", "", address)
    if (response == null) {
      Logger.info { "Cannot connect to ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}." }
      return LoadedPlugins.Unknown
    }
    /**
     * Only a 200 response with a body is read; otherwise any body is closed first so it is not
     * left open.
     */
    if (response.code != 200 || response.body == null) {
      response.body?.close()
      Logger.warn("IDE ${toolInstance.channel.installationDirectory} has returned an invalid response. Response code=${response.code}")
      return LoadedPlugins.Unknown
    }

    /**
     * use closes the source after reading, also when reading throws.
     */
    val responseString = response.body?.source()?.use { streamedReader ->
      httpUtilsConnector.readResponseString(streamedReader)
    } ?: return LoadedPlugins.Unknown

    /**
     * A body that is not valid LoadedPluginsData JSON throws here, and nothing in this method
     * catches it.
     */
    val allLoadedPluginsFromIde = httpUtilsConnector.json.decodeFromString<LoadedPluginsData>(responseString)

    /**
     * Origin.fromString receives the raw, possibly null, origin text; associateBy keeps the last
     * entry when a plugin id repeats.
     */
    val loadedPluginInfo = allLoadedPluginsFromIde.loadedPlugins.map { plugin ->
      LoadedPluginInfo(
        plugin.pluginId,
        plugin.pluginVersion,
        plugin.vendor,
        Origin.fromString(plugin.origin),
        plugin.channel,
      )
    }.associateBy { it.pluginId }

    /**
     * Carries the apiVersion the IDE reported, or 1 if it sent none.
     */
    return LoadedPlugins.Known(loadedPluginInfo, allLoadedPluginsFromIde.apiVersion)
  }
}
