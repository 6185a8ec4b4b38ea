/*
 * Sets a clicked flag back to false after a one-second suspension.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun resetClickedState(isClicked: MutableState<Boolean>) {
    // If the coroutine is cancelled during this delay, the flag stays true.
    delay(1000L)
    isClicked.value = false
}
