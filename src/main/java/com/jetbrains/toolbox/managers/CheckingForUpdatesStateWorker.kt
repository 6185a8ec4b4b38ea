/*
 * Handles the checking-for-updates channel state by refreshing the remote feed, waiting briefly
 * for the available-tool list to change, and then recalculating change options for the tool
 * instance. If the recalculated update differs from the one stored in the state, a Refreshed event
 * carries the new options. Otherwise, or when the refresh fails, Refreshed keeps the state's
 * original options. All logging runs under the channel's installation directory as its prefix.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ChangeOptionsCalculator
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.withAppendedLogPrefix
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

/**
 * On ChannelState.CheckingForUpdates updates the remote feed and checks if there is a new build.
 */
class CheckingForUpdatesStateWorker(
  private val remoteApplicationsAccess: RemoteApplicationsAccess,
  private val availableToolProvider: AvailableToolProvider,
  private val changeOptionsCalculator: ChangeOptionsCalculator
) : ChannelStateWorker<ChannelState.CheckingForUpdates> {

  override val state = ChannelState.CheckingForUpdates::class

  /**
   * Feed errors are logged rather than thrown, so the channel still moves on with its current
   * target build.
   */
  override suspend fun handle(state: ChannelState.CheckingForUpdates): ChannelEvent {
    return withAppendedLogPrefix(state.channel.installationDirectory.toString()) {
      val toolInstance = state.toToolInstance()
      try {
        Logger.debug("Checking for new builds before installing the tool.")
        remoteApplicationsAccess.updateRemoteFeed()
        //Wait for the new tool load
        withTimeoutOrNull(1.seconds) {
          // drop(1) skips the first value the flow emits, so only a later emission ends the wait;
          // after one second the wait gives up and the code carries on.
          availableToolProvider.state.drop(1).first()
        }

        val newOptions = changeOptionsCalculator.calculateOptions(toolInstance)
        // Equality of the update objects decides, so a null update against a found build also
        // counts as new.
        if (newOptions.update != state.changeOptions.update) {
          Logger.info("New build found. ${getBuildId(newOptions)} will be installed instead of ${getBuildId(state.changeOptions)}")
          return@withAppendedLogPrefix ChannelEvent.Refreshed(toolInstance, newOptions)
        }
      } catch (ex: Exception) {
        when (ex) {
          is ResultException -> Logger.error("Failed to update remote feed: ${ex.message}")
          else -> {
            // Throws again if the coroutine was cancelled, so cancellation is not logged and
            // treated as a feed failure.
            currentCoroutineContext().ensureActive()
            Logger.error(ex, "Failed to update remote feed")
          }
        }
      }

      Logger.debug("No updates found. Proceeding with the target build(${getBuildId(state.changeOptions)}).")
      ChannelEvent.Refreshed(toolInstance, state.changeOptions)
    }
  }

  /**
   * Yields null when there is no update or any link in the chain is null, which then shows as
   * "null" in the log messages.
   */
  private fun getBuildId(changeOptions: ChangeOptions) = changeOptions.update?.build?.build?.id
}
