/*
 * Contract for showing a snackbar and awaiting its result, or dismissing it.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult

interface SnackbarEventsConsumer {
    suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult
    fun dismissSnackbar(info: SnackbarInfo)
}
