/*
 * Decides what an idle channel does next: uninstall if the cleanup manager marks its local tool
 * for deletion, start an automatic update when all conditions allow, or otherwise report
 * completion.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlin.reflect.KClass
import org.tinylog.kotlin.Logger

class IdleStateWorker(
  private val isUnrestrictedConnection: () -> Boolean,
  private val isRestartRequested: () -> Boolean,
  private val toolCleanupManager: ToolCleanupManager
) : ChannelStateWorker<ChannelState.Idle> {

  override val state: KClass<ChannelState.Idle> = ChannelState.Idle::class

  override suspend fun handle(state: ChannelState.Idle): ChannelEvent {
    if (toolCleanupManager.toBeDeleted(state)) {
      Logger.debug("Local counterpart ${displayNameWithVersion(state.channel, state.tool)} is set for deletion")
      return ChannelEvent.Request.Uninstall
    }

    with(state) {
      // All four must hold, so a pending restart or a restricted connection keeps the channel idle
      // even when auto-update is on and changes are ready.
      return if (channel.autoUpdate && changeOptions.isReadyToAutoApply && isUnrestrictedConnection() && !isRestartRequested()) {
        ChannelEvent.Request.Update(true)
      } else {
        ChannelEvent.Completed(channel, tool)
      }
    }
  }
}
