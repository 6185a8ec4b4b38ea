/*
 * Provides a MutableState whose writes last only for a time: each write shows the new value, then
 * after the timeout resets it to the initial value and calls onReset. Every write runs in a
 * coroutine on the given scope, and a newer write cancels the pending reset.
 */
package org.jetbrains.crystal.animations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch


/**
 * Attempts to create a state that reflects the changing state of something over a period of time
 */
class ResettableState<T> internal constructor(
    private val initialValue: T,
    private val scope: CoroutineScope,
    private val timeout: Duration,
    private val onReset: (() -> Unit)?
) : MutableState<T> {
    private val _state: MutableState<T> = mutableStateOf(initialValue)
    private var _job: Job? = null

    override var value: T
        get() = _state.value
        set(tempValue) {
            // Only the latest write's timer survives: with a 3 s timeout, writes at 0 s and 2 s
            // reset at 5 s.
            _job?.cancel()

            _job = scope.launch {
                // The value changes only once the coroutine runs, so an immediate read may still
                // return the old value.
                _state.value = tempValue
                delay(timeout)
                _state.value = initialValue
                onReset?.invoke()
            }
        }

    override fun component1(): T = value
    /**
     * Writes through the destructured setter take the same timed path.
     */
    override fun component2(): (T) -> Unit = { value = it }
}

val RESETTABLE_STATE_TIMEOUT: Duration = 3.seconds

@Composable
fun <T> rememberResettableState(
  initialValue: T,
  timeout: Duration = RESETTABLE_STATE_TIMEOUT,
  onReset: (() -> Unit)? = null
): MutableState<T> {
  val coroutineScope = rememberCoroutineScope()
  // Remembered without keys, so later changes to initialValue, timeout or onReset are ignored, and
  // leaving composition cancels the scope and any pending reset.
  return remember {
    ResettableState(
      initialValue = initialValue,
      scope = coroutineScope,
      timeout = timeout,
      onReset = onReset
    )
  }
}
