package org.jetbrains.crystal.animations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

val RESETTABLE_STATE_TIMEOUT: Duration = 3.seconds

@Composable
fun <T> rememberResettableState(
  initialValue: T,
  timeout: Duration = RESETTABLE_STATE_TIMEOUT,
  onReset: (() -> Unit)? = null
): MutableState<T> {
  val coroutineScope = rememberCoroutineScope()
  // No keys, so initialValue, timeout and onReset are taken from the first composition only; later
  // values are ignored.
  return remember {
    ResettableState(
      initialValue = initialValue,
      scope = coroutineScope,
      timeout = timeout,
      onReset = onReset
    )
  }
}
