/*
 * Loads the remote tool feed from the source chosen in internalSettings.toolFeedSource. Production
 * and staging go through the standard loader with the update reason, while FILE and URL load a
 * custom feed from the configured path or address.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.ToolFeedSource

import okio.Path.Companion.toPath

internal class LoadRemoteFeed(
  private val internalSettings: InternalSettings, private val remoteApplications: RemoteApplications,
  private val reason: ModelUpdateReason?) {

  suspend fun load(): RemoteFeed? {
    return when (internalSettings.toolFeedSource) {
      ToolFeedSource.PRODUCTION, ToolFeedSource.STAGING -> remoteApplications.loadRemoteFeedInternal(reason)
      // If no file path is configured, load returns null.
      ToolFeedSource.FILE -> internalSettings.toolFeedFilePath?.let { path ->
        remoteApplications.loadCustomFeedFromFile(path.toPath())
      }
      // If no URL is set, or toUriOrNull rejects it, load returns null.
      ToolFeedSource.URL -> internalSettings.toolFeedUrl?.toUriOrNull()?.let { uri ->
        remoteApplications.loadCustomFeedFromRemote(uri)
      }
    }
  }

}
