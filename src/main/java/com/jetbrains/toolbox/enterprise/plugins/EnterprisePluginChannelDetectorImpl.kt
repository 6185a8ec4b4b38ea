/*
 * Looks up the enterprise subscription channels for one plugin of an IntelliJ-based tool instance,
 * reading a JSON subscriptions file at a path the resolver supplies. Parsed results are cached per
 * path together with the file's last-modified time, so repeated lookups reread the file only when
 * that time changes. Read and parse failures are logged and treated as having no subscription.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.getIntellij
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class EnterprisePluginChannelDetectorImpl(
  private val fileSystem: FileSystem,
  private val enterprisePluginSubscriptionsPathResolver: EnterprisePluginSubscriptionsPathResolver,
) : EnterprisePluginChannelDetector {

  // Parsed subscriptions per file, together with the file's last-modified time they were read at
  private val enterprisePluginSubscriptions = ConcurrentHashMap<Path, Pair<EnterprisePluginSubscriptions, Long>>()

  override suspend fun detectPluginChannel(
    toolInstance: ToolInstance,
    pluginId: PluginId,
  ): EnterpriseSubscriptionChannels? {
    // Non-IntelliJ channels return null before any path resolution or file access happens.
    toolInstance.channel.getIntellij()
      ?: return null

    // The first subscription whose descriptor matches pluginId wins, and any later duplicates are
    // ignored.
    return getEnterprisePluginSubscriptions(toolInstance)
      ?.pluginSubscriptions
      ?.firstOrNull { it.descriptor.pluginId == pluginId }
      ?.let { EnterpriseSubscriptionChannels(selectedChannel = it.channel, serverDefinedChannel = it.serverDefinedChannel) }
  }

  private suspend fun getEnterprisePluginSubscriptions(toolInstance: ToolInstance): EnterprisePluginSubscriptions? =
    enterprisePluginSubscriptionsPathResolver
      .resolvePluginSubscriptionsPath(toolInstance)
      ?.let { readPluginSubscriptionsFileIfNeeded(it) }

  private fun readPluginSubscriptionsFileIfNeeded(path: Path): EnterprisePluginSubscriptions? {
    if (!fileSystem.exists(path)) {
      Logger.info("`tbe-plugin-subscriptions.json` doesn't exist at $path")
      return null
    }

    // ConcurrentHashMap.compute runs the lambda atomically per key, so concurrent callers never
    // parse one path at the same time; a null result from the lambda removes the entry.
    return enterprisePluginSubscriptions
      .compute(path) { _, previousResult ->
        val lastModifiedAt = fileSystem.metadataOrNull(path)?.lastModifiedAtMillis ?: 0L

        // The cached pair is reused only on an exact timestamp match; otherwise the file is
        // reread, and a failed reread drops the stale entry.
        previousResult
          ?.takeIf { previousResult.second == lastModifiedAt }
          ?: readPluginSubscriptionsFile(path)?.let { it to lastModifiedAt }
      }
      ?.first
  }

  private fun readPluginSubscriptionsFile(path: Path) =
    try {
      // An IOException or a malformed file is logged and yields null instead of propagating.
      fileSystem.source(path).buffer().use { source ->
        jsonx.decodeFromBufferedSource(ListSerializer(EnterprisePluginSubscription.serializer()), source)
      }
    } catch (e: IOException) {
      Logger.warn("Unable to read `tbe-plugin-subscriptions.json` due to $e")
      null
    } catch (e: SerializationException) {
      Logger.warn("Unable to parse `tbe-plugin-subscriptions.json` due to $e")
      null
    }
    ?.let { EnterprisePluginSubscriptions(pluginSubscriptions = it) }
}
