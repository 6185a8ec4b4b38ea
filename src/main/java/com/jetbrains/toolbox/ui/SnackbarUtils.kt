/*
 * Passes snackbar show and dismiss events from a provider to the snackbar host of one window, but
 * only while that window is focused; when focus changes or the composable leaves, it clears the
 * snackbar on screen and drops the subscription.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.ui.window.SnackbarItemsProvider
import com.jetbrains.toolbox.ui.window.WindowSnackbarPresenter

import org.jetbrains.crystal.WindowDescriptor

@Composable
fun SubscribeToSnackbarEvents(descriptor: WindowDescriptor, snackbarItemsProvider: SnackbarItemsProvider) {
    val snackbarHostState: SnackbarHostState = LocalSnackbarHostState.current

    // Keyed on the host state, so a new presenter is built only when the host changes, not on
    // every recomposition.
    val snackPresenter = remember(snackbarHostState) {
        WindowSnackbarPresenter(snackbarHostState)
    }

    DisposableEffect(descriptor.isFocused) {
        // Only the focused window receives snackbar events
        val subscription = (if (descriptor.isFocused) snackbarItemsProvider else null)?.subscribe(
            SnackbarEventsConsumer(
                { info: SnackbarInfo ->
                    snackPresenter.showSnackbar(info)
                },
                { info: SnackbarInfo ->
                    snackPresenter.dismissSnackbar(info)
                },
            )
        )
        // Runs when focus flips and when the composable leaves. It first clears the presenter's
        // current snackbar, then unsubscribes if a subscription was made. No subscription exists
        // while unfocused.
        onDispose {
            snackPresenter.dismissCurrentSnackbar()
            subscription?.unsubscribe()
        }
    }
}
