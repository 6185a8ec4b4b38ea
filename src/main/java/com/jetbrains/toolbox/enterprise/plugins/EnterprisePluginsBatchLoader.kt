/*
 * Downloads a batch of enterprise-configured plugins for one tool instance. downloadPlugins drops
 * entries whose metadata reports no compatible version. For each remaining plugin it resolves a
 * download URL through getPluginDownloadUrl and builds a BatchPluginDownloadData, which also
 * carries a URL for the installed version and an optional redirect URL. Each entry is then
 * downloaded concurrently inside a supervisor scope. downloadPlugin compares eTags, picks the
 * first downloader that matches the tool and returns a Result only when the download succeeds;
 * every other outcome contributes nothing to the returned list.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.enterprise.isVSCodeType
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.enterprise.rest.PluginMetadata
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadData
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.intellij.plugins.ToolPluginDownloader
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.supervisorScope
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.tinylog.kotlin.Logger

class EnterprisePluginsBatchLoader internal constructor(
  private val availableToolProvider: AvailableToolProvider,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val enterprisePluginETagProvider: EnterprisePluginETagProvider,
  private val enterprisePluginDownloadUrlResolver: EnterprisePluginDownloadUrlResolver,
  private val toolPluginDownloader: List<ToolPluginDownloader>,
  private val enterprisePluginEtagFetcher: EnterprisePluginETagFetcher,
) {

  /**
   * Built only for a Success outcome. url holds the resolved download URL even when the download
   * itself went through redirectURL.
   */
  data class Result(
    val url: String,
    val pluginId: PluginId,
    val downloadResult: PluginDownloadResult.Success,
  )

  /**
   * exactVersionUrl points at the currently installed version and is used only to fetch an eTag
   * when none is stored. When redirectURL is set, it replaces data.url for the download.
   */
  data class BatchPluginDownloadData(
    val data: PluginDownloadData,
    val exactVersionUrl: HttpUrl?,
    val redirectURL: HttpUrl?,
  )

  suspend fun downloadPlugins(
    toolInstance: ToolInstance,
    pluginInstallDataList: List<PluginInstallDataV2>,
    installedPlugins: LoadedPlugins,
  ): List<Result> {
    val pluginIds = pluginInstallDataList.map { it.enterpriseSetting.value }

    val enterpriseConfig = enterpriseConfigManager.config.value
    /**
     * No URL can be resolved without a machine config, so the whole batch is abandoned rather than
     * partly processed.
     */
    if (enterpriseConfig == null) {
      Logger.warn("Unable to download TBE plugins ${pluginIds} for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}. No active TBE organization is available")
      return emptyList()
    }
    val pluginDataList = pluginInstallDataList
      .filterNot {
        val isNotFound = it.metadata is PluginMetadata.NotFoundPluginMetadata
        if (isNotFound)
          Logger.info(
            "Skipping download of TBE plugin ${it.enterpriseSetting.value} as there is no compatible version that could be offered for ${
              displayNameWithVersion(toolInstance.channel, 
                toolInstance.tool
              )
            }"
          )
        isNotFound
      }
      .mapNotNull {
        // A plugin whose URL cannot be resolved, for example because the tool is absent from the
        // available tools, is dropped here without a log entry.
        val urlToDownload =
          getPluginDownloadUrl(enterpriseConfig.machineConfig, it, toolInstance) ?: return@mapNotNull null

        val pluginId = PluginId(it.enterpriseSetting.value)
        // Yields null when nothing is recorded for this plugin id. In that case exactVersionUrl
        // stays null and the redirect rule below takes its no-installed-version branch.
        val installedPluginInfo = installedPlugins.mapOrDefault(null) { map -> map[pluginId] }
        val installedVersion = installedPluginInfo?.pluginVersion

        BatchPluginDownloadData(
          data = PluginDownloadData(
            pluginId = pluginId,
            url = urlToDownload,
            source = it.source?.value,
            eTag = (it.metadata as? PluginMetadata.TbePluginMetadata)?.eTag,
          ),
          exactVersionUrl = installedVersion?.let { installedVersion->
            getPluginDownloadUrl(
              enterpriseConfig.machineConfig,
              it.copy(version = installedVersion),
              toolInstance
            )
          },
          // With an installed version, the redirect only applies when it matches the requested version
          redirectURL = (if (installedVersion != null) {
            // Example: installed 1.2 and requested 1.2 with redirect metadata uses the redirect.
            // Requested 1.3, or no requested version, gives null, so data.url is used. With
            // nothing installed, redirect metadata is used whenever it is present.
            if (it.version != null && installedVersion == it.version) {
              (it.metadata as? PluginMetadata.RedirectPluginMetadata)?.url
            } else null
          } else (it.metadata as? PluginMetadata.RedirectPluginMetadata)?.url)?.let { urlString ->
            urlString.toHttpUrlOrNull()
          }
        )
      }

    if (pluginDataList.isEmpty()) {
      return emptyList()
    }

    /**
     * supervisorScope keeps one failing download from cancelling its siblings. Awaiting in list
     * order keeps the results in input order.
     */
    return supervisorScope {
      pluginDataList
        .map {
          async {
            downloadPlugin(toolInstance, it)
          } to it.data.pluginId
        }
        .mapNotNull { (deferredResult, pluginId) ->
          try {
            deferredResult.await()
          } catch (e: Exception) {
            // Rethrows if the caller itself was cancelled, so cancellation is not logged and
            // swallowed as a single plugin's failure.
            currentCoroutineContext().ensureActive()
            Logger.warn(e, "Unhandled exception was thrown while downloading plugin ${pluginId}")
            null
          }
        }
    }
  }

  private suspend fun downloadPlugin(
    toolInstance: ToolInstance,
    plugin: BatchPluginDownloadData,
  ): Result? {
    val pluginData = plugin.data
    val pluginId = pluginData.pluginId
    val url = pluginData.url

    Logger.info(
      "TBE plugin $pluginId is being downloaded for ${
        displayNameWithVersion(toolInstance.channel, 
          toolInstance.tool
        )
      }"
    )

    // This is the eTag stored for this tool and plugin. If it equals the metadata eTag, the
    // offered version is already present and no request is made.
    val eTag = enterprisePluginETagProvider.getETag(toolInstance, pluginId)

    if (eTag != null && eTag == pluginData.eTag) {
      Logger.info("TBE $pluginId is up-to-date according to metadata eTag for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
      return null
    }

    // Only the first downloader matching the tool is used. If none matches, the result is an
    // Error, which is logged and yields null.
    val downloadResult = toolPluginDownloader
      .firstOrNull { it.matches(toolInstance.tool) }?.let {
        // The redirect path passes the stored eTag unchanged, which may be null. Otherwise, when
        // no eTag is stored, one is fetched for the installed version's URL so the downloader can
        // make a conditional request. It stays null when nothing is installed.
        return@let if (plugin.redirectURL != null) {
          it.downloadZippedPlugin(pluginData.copy(url = plugin.redirectURL), eTag)
        } else {
          (if (eTag == null) {
            plugin.exactVersionUrl?.let {
              it.let { enterprisePluginEtagFetcher.getEtag(it) }
            }
          } else eTag)
            .let { etag -> it.downloadZippedPlugin(pluginData, etag) }
        }
      }
      ?: PluginDownloadResult.Error("Did not find matching downloader for the tool.")

    when (downloadResult) {
      is PluginDownloadResult.Success -> {
        // A Success with a null path still produces a Result, so callers receive skipped downloads
        // too.
        if (downloadResult.path != null) {
          Logger.info("TBE plugin $pluginId is downloaded and extracted into ${downloadResult.path} for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
        } else {
          Logger.info("TBE plugin $pluginId is download skipped for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
        }
        return Result(url.toString(), pluginId, downloadResult)
      }

      is PluginDownloadResult.NotModified -> {
        Logger.info("TBE $pluginId is up-to-date for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
      }

      is PluginDownloadResult.Error -> {
        Logger.warn("TBE plugin $pluginId downloading has finished with error for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}. ${downloadResult.message}")
      }

      is PluginDownloadResult.VerificationError -> {
        Logger.warn("TBE plugin $pluginId downloading has finished with verification error for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}.")
      }
    }

    // Reached for NotModified, Error and VerificationError, none of which appear in the batch
    // result.
    return null
  }

  private fun getPluginDownloadUrl(
    config: TbeMachineConfig,
    plugin: PluginInstallDataV2,
    toolInstance: ToolInstance,
  ): HttpUrl? {
    // VS Code-type tools send no product code. Other tools must appear in the available tool state
    // with a product code, otherwise the null return makes the caller drop the plugin.
    val productCode = if (!WellKnownApplications.isVSCodeType(toolInstance.tool.toolId)) {
      val availableTools = availableToolProvider.state.value
      val versions = availableTools.tools[toolInstance.tool.toolId] ?: return null
      versions.tool.intelliJProperties?.productCode ?: return null
    } else
      null

    return enterprisePluginDownloadUrlResolver.resolveUrl(
      config = config,
      toolId = toolInstance.tool.toolId.toString(),
      buildNumber = toolInstance.tool.buildNumber,
      productCode = productCode?.code,
      pluginUrl = plugin.url,
      pluginVersion = plugin.version?.value,
      pluginChannel = plugin.channel,
      pluginSource = plugin.source?.value,
    )
  }
}
