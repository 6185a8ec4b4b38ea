/*
 * Queues snackbar requests, hands each one to a subscribed consumer and reports its outcome.
 * showSnackbar registers the ID under the mutex, suspends until some consumer exists and shows the
 * snackbar through it, then clears the ID. When the info carries a notification type, it also
 * emits that type with the result on results. The mutex guards snackbarIds and the close-time map,
 * and activeSnackbarExists mirrors whether any ID is registered.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.window.SnackbarItemsProvider
import com.jetbrains.toolbox.ui.window.SnackbarItemsSubscription
import kotlin.Pair
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

class SnackbarManagerImpl(override val i18n: I18n) : SnackbarManager, SnackbarItemsProvider {
  private val mutex = Mutex()

  private val snackbarIds: MutableSet<String> = mutableSetOf()
  /**
   * Holds when each competing snackbar last closed; entries are overwritten but never removed
   * here.
   */
  private val competingSnackbarIdsToCloseTimes: MutableMap<String, Instant> = mutableMapOf()

  private val _activeSnackbarExists = MutableStateFlow(false)
  override val activeSnackbarExists: StateFlow<Boolean> = _activeSnackbarExists

  private val consumersFlow: MutableStateFlow<List<SnackbarEventsConsumer>> = MutableStateFlow(emptyList())
  private val _results = MutableSharedFlow<Pair<FusEnums.NotificationType, SnackbarResult>>()
  val results: Flow<Pair<FusEnums.NotificationType, SnackbarResult>> = _results.asSharedFlow()

  override suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult {
    mutex.withLock {
      if (info.id in snackbarIds) {
        Logger.debug("Snackbar with ID=${info.id} is already queued, ignoring the duplicate")
        return SnackbarResult.NoAction
      }
      if (info.competing && competingSnackbarIdsToCloseTimes.containsKey(info.id)) {
        val closeTime = competingSnackbarIdsToCloseTimes.getValue(info.id)
        // The window is inclusive: a snackbar closed at second 10 is ignored through second 13 and
        // shown again only after that.
        if (closeTime + ignoreCompetingSnackbarDuration >= Clock.System.now()) {
          Logger.debug("Snackbar with ID=${info.id} has just been shown, ignoring the duplicate")
          return SnackbarResult.NoAction
        }
      }
      // Registering before releasing the lock makes a concurrent request with the same ID hit the
      // duplicate check while this one is still showing.
      snackbarIds.add(info.id)
      _activeSnackbarExists.value = snackbarIds.any()
    }
    // The consumer call runs outside the lock so closeSnackbar and other requests are not blocked;
    // on failure the ID is still cleared, or it would stay registered and reject every later
    // request with that ID.
    val result = try {
      doShowSnackbar(info)
    } catch (e: Throwable) {
      mutex.withLock { clearSnackbar(info) }
      throw e
    }
    mutex.withLock { clearSnackbar(info) }
    info.notificationType?.let { notificationType ->
      _results.emit(notificationType to result)
    }
    return result
  }

  private suspend fun doShowSnackbar(info: SnackbarInfo): SnackbarResult {
    // Waits until at least one consumer is subscribed and shows the snackbar through the first one
    val flow = consumersFlow.flatMapLatest { consumers -> consumers.asFlow() }
    val consumer = flow.first()
    return consumer.showSnackbar(info)
  }

  override fun subscribe(consumer: SnackbarEventsConsumer): SnackbarItemsSubscription {
    // Adding a consumer wakes any doShowSnackbar call waiting on an empty list.
    consumersFlow.value += consumer
    return SnackbarItemsSubscription { this.consumersFlow.value -= consumer }
  }

  /**
   * Does nothing for an unregistered ID; the pending showSnackbar call clears the ID again when
   * its consumer returns, which for a competing snackbar refreshes its close time.
   */
  override suspend fun closeSnackbar(info: SnackbarInfo) = mutex.withLock {
    if (info.id in snackbarIds) {
      clearSnackbar(info)
      for (consumer in consumersFlow.value) {
        consumer.dismissSnackbar(info)
      }
    }
  }

  private fun clearSnackbar(info: SnackbarInfo) {
    Logger.debug("Closing a snackbar with ID=${info.id}")
    if (info.competing) {
      competingSnackbarIdsToCloseTimes[info.id] = Clock.System.now()
    }
    snackbarIds.remove(info.id)
    _activeSnackbarExists.value = snackbarIds.any()
  }

  companion object {
    private val ignoreCompetingSnackbarDuration = 3.toDuration(DurationUnit.SECONDS)
  }
}
