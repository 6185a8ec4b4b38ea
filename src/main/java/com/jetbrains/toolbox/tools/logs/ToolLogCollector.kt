package com.jetbrains.toolbox.tools.logs

import okio.Path

/**
 * Channel-level entry point for log collection; callers need not know which
 * ToolSpecificLogCollector handles a channel, only whether one does.
 */
interface ToolLogCollector {
  /**
   * Whether this collector can collect logs for the provided channel.
   *
   * @param channelId the channel identifier to collect log files for
   * @see [ToolSpecificLogCollector.canCollect]
   */
  suspend fun canCollect(channelId: String): Boolean

  /**
   * Assuming it can be collected, collects the logs for the selected channel.
   * This convenience function includes the check; if you explicitly call [canCollect]
   * before this, the double check is redundant but probably fast.
   *
   * @param channelId the channel identifier to collect log files for
   * @param targetDirectory the output directory
   * @return false if no collector supports collecting logs for the channel
   * @see [ToolSpecificLogCollector.collect]
   */
  suspend fun collectLogsForChannel(channelId: String, targetDirectory: Path): Boolean
}
