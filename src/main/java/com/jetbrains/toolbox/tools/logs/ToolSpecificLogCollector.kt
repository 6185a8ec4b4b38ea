package com.jetbrains.toolbox.tools.logs

import com.jetbrains.toolbox.tools.model.ChannelId
import okio.Path

/**
 * If several collectors accept one channel, ToolLogCollectorImpl runs only the first. collect
 * returns nothing, so finishing without throwing counts as success.
 */
interface ToolSpecificLogCollector {
  /**
   * Whether this collector can collect logs for the provided channel.
   *
   * @param channelId the channel identifier to collect log files for
   * @see [ToolLogCollector.canCollect]
   */
  suspend fun canCollect(channelId: ChannelId): Boolean

  /**
   * Collects the logs for the selected channel.
   *
   * @param channelId the channel identifier to collect log files for
   * @param targetDirectory the directory to which the files should be written
   * @see [ToolLogCollector.collectLogsForChannel]
   */
  suspend fun collect(channelId: ChannelId, targetDirectory: Path)
}
