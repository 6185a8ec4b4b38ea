/*
 * Contract for delivering snackbar events to consumers through subscriptions, with a StateFlow
 * that tells whether a snackbar is active.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.ui.SnackbarEventsConsumer
import kotlinx.coroutines.flow.StateFlow

interface SnackbarItemsProvider {

  fun subscribe(consumer: SnackbarEventsConsumer): SnackbarItemsSubscription

  val activeSnackbarExists: StateFlow<Boolean>
}
