/*
 * Finishes a pending configuration by asking the state's terminator to terminate the tool
 * instance, mapping success to Completed and anything else to Failed.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance

class ConfigurationPendingStateWorker : ChannelStateWorker<ChannelState.ConfigurationPending> {

  override val state = ChannelState.ConfigurationPending::class

  override suspend fun handle(state: ChannelState.ConfigurationPending): ChannelEvent {
    val terminator = state.terminator
    // A false result gives a Failed event that carries no cause or message.
    return if(terminator.terminate(state.toToolInstance())) {
      ChannelEvent.Completed(state.channel, state.tool)
    } else {
      ChannelEvent.Failed()
    }
  }
}
