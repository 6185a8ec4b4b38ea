/*
 * Sends log collection for a string channel id to the first collector in list order whose
 * canCollect accepts the wrapped ChannelId, and reports false when none accepts it.
 */
package com.jetbrains.toolbox.tools.logs

import com.jetbrains.toolbox.tools.model.ChannelId
import okio.Path

class ToolLogCollectorImpl(private val toolSpecificCollectors: List<ToolSpecificLogCollector>) : ToolLogCollector {
  override suspend fun canCollect(channelId: String): Boolean {
    return toolSpecificCollectors.any { it.canCollect(ChannelId(channelId)) }
  }

  override suspend fun collectLogsForChannel(channelId: String, targetDirectory: Path): Boolean {
    // collect returns Unit, so ?.let { true } turns a finished collect into true, and if collect
    // throws, the exception propagates.
    return toolSpecificCollectors.let { ts ->
      ts.firstOrNull { it.canCollect(ChannelId(channelId)) }?.collect(ChannelId(channelId), targetDirectory)
        ?.let { true }
    } ?: false
  }
}
