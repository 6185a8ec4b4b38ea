/*
 * Shows and dismisses snackbars through one shared Compose SnackbarHostState, translating the
 * app's snackbar info and results to and from Material types. showSnackbar maps the duration,
 * calls the suspending host, retries when the host throws, and converts the Material result back
 * into the app's result type.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.SnackbarResult
import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import org.tinylog.kotlin.Logger

class WindowSnackbarPresenter(internal val snackbarHostState: SnackbarHostState) {

  suspend fun showSnackbar(
    info: SnackbarInfo,
  ): com.jetbrains.toolbox.SnackbarResult {
    // Up to 10 attempts 500 ms apart, so a host that keeps failing makes the caller wait about 5
    // seconds before getting null.
    val result = retry(times = 10, delay = 500.milliseconds) {
      Logger.debug("Trying to show a snackbar with ID=${info.id}")
      snackbarHostState.showSnackbar(
        message = info.legacyMessage,
        actionLabel = info.legacyActionLabel,
        duration = when (info.duration) {
          InAppNotificationDuration.Short -> SnackbarDuration.Short
          InAppNotificationDuration.Long -> SnackbarDuration.Long
          InAppNotificationDuration.Indefinite -> SnackbarDuration.Indefinite
        },
      ).also {
        Logger.debug("Result is ${it}")
      }
    }

    // A null from exhausted retries falls through to NoAction.
    return result.normalize()
  }

  fun dismissCurrentSnackbar() {
    snackbarHostState.currentSnackbarData?.dismiss()
  }


  fun dismissSnackbar(info: SnackbarInfo) {
    snackbarHostState.currentSnackbarData?.let {
      // Matches by message text only, so any current snackbar with the same text is dismissed.
      if (it.message == info.legacyMessage) {
        it.dismiss()
      }
    }
  }

  /**
   * Only IllegalStateException is retried; any other exception reaches the caller.
   */
  private suspend fun <T> retry(times: Int, delay: Duration, action: suspend () -> T): T? {
    repeat(times) {
      try {
        return action()
      }
      catch (e: IllegalStateException) {
        Logger.warn("Cannot show snackbar: ${e.message}")
        kotlinx.coroutines.delay(delay)
      }
    }

    Logger.warn("Failed to show snackbar after $times attempts")
    return null
  }

  private fun SnackbarResult?.normalize(): com.jetbrains.toolbox.SnackbarResult {
    return when (this) {
      // A dismissal counts as SecondaryAction, not NoAction.
      SnackbarResult.Dismissed -> com.jetbrains.toolbox.SnackbarResult.SecondaryAction
      SnackbarResult.ActionPerformed -> com.jetbrains.toolbox.SnackbarResult.PrimaryAction
      else -> com.jetbrains.toolbox.SnackbarResult.NoAction
    }
  }

}
