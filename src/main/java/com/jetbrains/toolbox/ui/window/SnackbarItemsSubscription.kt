/*
 * Handle returned by a snackbar subscription. Since it is a fun interface, a lambda can supply the
 * unsubscribe action.
 */
package com.jetbrains.toolbox.ui.window

fun interface SnackbarItemsSubscription {
  fun unsubscribe()
}
