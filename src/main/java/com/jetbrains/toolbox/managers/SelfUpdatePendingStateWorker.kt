/*
 * Decides what a channel does while a self update is pending. If the state does not allow
 * proceeding in the background, it returns a wait-for-user-action event at once. Otherwise it
 * watches the app's background flag and starts periodic restart checks whenever the app enters the
 * background. A new flag value cancels the running checks through mapLatest. The first non-null
 * result, an update request built from the channel's auto-update setting, is returned.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.ApplicationBackgroundState
import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapLatest
import org.tinylog.kotlin.Logger

class SelfUpdatePendingStateWorker(
  private val backgroundTaskScheduler: BackgroundTaskScheduler,
  private val applicationRestartInhibitor: AppRestartInhibitor,
  private val backgroundState: ApplicationBackgroundState
) : ChannelStateWorker<ChannelState.SelfUpdatePending> {
  /**
   * Registers this worker for the SelfUpdatePending state class.
   */
  override val state = ChannelState.SelfUpdatePending::class


  /**
   * Used both as the initial delay and as the strict period, so the first check runs one minute
   * after entering the background.
   */
  private val backgroundCheckPeriod = 1.toDuration(DurationUnit.MINUTES)

  override suspend fun handle(state: ChannelState.SelfUpdatePending): ChannelEvent {
    if (!state.proceedOnceInBackground) {
      Logger.info("Self update is waiting for a user action")
      return ChannelEvent.WaitForUserAction
    }

    Logger.info("Self update is waiting for the background state")
    val event = ChannelEvent.Request.Update(state.channel.autoUpdate)

    // Once in the background, poll until nothing blocks the restart
    val restartRequest = backgroundState.isBackground.mapLatest { background ->
      if (background) {
        Logger.debug("The app is in the background. The next check is in $backgroundCheckPeriod.")
        backgroundTaskScheduler.runUntilNotNull(
          BackgroundTaskScheduler.TaskSchedule.Disabled,
          BackgroundTaskScheduler.TaskSchedule.Strict(backgroundCheckPeriod),
          initialDelay = backgroundCheckPeriod,
        ) {
          Logger.debug("Checking whether the app is ready to restart")
          // Yields the update event only when no restart blockers remain, and null otherwise.
          event.takeIf { applicationRestartInhibitor.restartBlockedBy.value.isEmpty() }
        }
      } else {
        // A foreground value emits null, which filterNotNull drops, so waiting continues until the
        // app is backgrounded again.
        null
      }
    }.filterNotNull().first()

    Logger.info("Restarting to update the app")
    return restartRequest
  }
}
