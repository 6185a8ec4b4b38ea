package org.jetbrains.crystal.animations

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration

/**
 * Attempts to create a state that reflects the changing state of something over a period of time
 */
class ResettableState<T> private constructor(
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
            // Only the latest value's timer may reset the state.
            _job?.cancel()

            _job = scope.launch {
                // The new value is set inside the coroutine, so a read right after the setter may
                // still return the old one.
                _state.value = tempValue
                delay(timeout)
                // Always returns to initialValue, not the previous value.
                _state.value = initialValue
                onReset?.invoke()
            }
        }
}
