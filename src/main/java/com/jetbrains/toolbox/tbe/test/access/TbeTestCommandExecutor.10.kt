package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.log.LogFlusher
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.UpdateFilter
import kotlinx.coroutines.delay
import org.koin.core.component.KoinComponent
import org.tinylog.kotlin.Logger

class TbeTestCommandExecutor : KoinComponent {
  private suspend fun executeToolboxUpdate(
    feedSource: ToolFeedSource,
    feedPath: String,
    updateFilter: UpdateFilter
  ): TbeAccessCommandResult {
    try {
      getSettingsManager().updateSettings { settings ->
        val newInternal = settings.internal.copy(
          runningFromTestAccessToolbox = true,
          toolFeedSource = feedSource,
          toolFeedUrl = if (feedSource == ToolFeedSource.URL) feedPath else null,
          toolFeedFile = if (feedSource == ToolFeedSource.FILE) feedPath else null,
        )
        val newUpdateSettings = settings.update.copy(updateFilter = updateFilter)
        val newSettings = settings.copy(internal = newInternal, update = newUpdateSettings)
        Logger.info("Updated toolbox settings: $newSettings")
        newSettings
      }
    } catch (e: Exception) {
      Logger.error(e)
      return TbeAccessCommandResult.Failed(
        "Cannot update toolbox update settings: feed $feedSource ; feed path $feedPath; update filter $updateFilter"
      )
    }
    // Runs only after the settings write succeeds, so the check reads the new feed source, path
    // and filter.
    executeCheckForUpdates()
    // Up to 11 one-second polls, so the wait for an update offer lasts about 11 seconds at most.
    val updateAttempts = 11
    for (attempt in 0 until updateAttempts) {
      // wait for the update check to complete and get a new update
      delay(1_000)
      if (hasToolboxAvailableVersionToUpdate()) {
        break
      }
    }
    // Checked again because the loop can run out of attempts without finding an update.
    if (!hasToolboxAvailableVersionToUpdate()) {
      return TbeAccessCommandResult.Failed(
        "No updates available from feed path $feedPath for $updateFilter. Current Toolbox info " +
        "${executeGetToolboxInfo()}"
      )
    }
    Logger.info("Invoking Toolbox update")
    getToolManager().update(WellKnownChannelId.toolbox)
    return TbeAccessCommandResult.Ok
  }

  private fun executeForceLogsFlush(): TbeAccessCommandResult {
    LogFlusher.forceFlush()
    return TbeAccessCommandResult.Ok
  }

  private fun executeGetToolboxInfo(): TbeAccessCommandResult.ToolVersion {
    // Throws if the toolbox channel has no state or no tool.
    val toolInfo = getToolManager().channelState[WellKnownChannelId.toolbox]?.value?.tool!!
    return TbeAccessCommandResult.ToolVersion(
      displayName = toolInfo.toolName,
      displayVersion = toolInfo.versionName,
      buildNumber = toolInfo.buildNumber,
      ordinalBuildNumber = toolInfo.ordinalBuildNumber,
    )
  }

  private fun executeGetUserPreferences(nodeName: String, key: String): TbeAccessCommandResult {
    val value = JavaPreferences.read(nodeName, key)
    return TbeAccessCommandResult.ListOfStrings(listOf(value.toString()))
  }

  private fun executeGetUserAgreementConfig(): TbeAccessCommandResult {
    return TbeAccessCommandResult.EuaConfigData(getKoin().scopeRegistry.rootScope.get<EuaConfig>())
  }

  private suspend fun executeEnableStatistics(enable: Boolean): TbeAccessCommandResult {
    try {
      getSettingsManager().updateSettings {
        val newStats = it.statistics.copy(enabled = enable)
        it.copy(statistics = newStats)
      }
    } catch (e: Exception) {
      Logger.error(e)
      return TbeAccessCommandResult.Failed("Cannot update toolbox settings for setting statistics reporting to$enable")
    }
    return TbeAccessCommandResult.Ok
  }

  private fun getDownloadCacheSize(): TbeAccessCommandResult {
    val downloadCache = getDiskUsageManager().state.value.downloadCache
    // Size in KiB, or null when there is no download cache state.
    return TbeAccessCommandResult.LongValue(downloadCache?.size?.kibibytes)
  }

  private suspend fun cleanUpDownloadCache(forceCleanup: Boolean): TbeAccessCommandResult {
    getDiskUsageManager().cleanUpDownloadCache(force = forceCleanup)
    // Reports the cache size as it is after the cleanup.
    return getDownloadCacheSize()
  }

  private class ChannelStateWithId(val id: ChannelId, val state: ChannelState)

  /**
   * An update counts as available only when the toolbox channel offers a non-null update option.
   */
  private fun hasToolboxAvailableVersionToUpdate() =
    getToolManager().channelState[WellKnownChannelId.toolbox]?.value?.changeOptions?.update != null

}
