package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

fun <T> CoroutineScope.createFromSuspending(
  defaultValue: T,
  init: suspend () -> StateFlow<T>,
): StateFlow<T> {
  // Starts with a flow holding the default value and swaps in the initialized flow once it is ready
  val state = MutableStateFlow<StateFlow<T>>(MutableStateFlow(defaultValue)).also {
    // If init fails, the failure goes to this scope and readers keep seeing the default value.
    launch {
      it.value = init()
    }
  }
  return state.flatMapState { it }
}

/** The same as [CoroutineScope.createFromSuspending], with the scope passed first. */
fun <T> createFromSuspending(
  scope: CoroutineScope,
  defaultValue: T,
  init: suspend () -> StateFlow<T>,
): StateFlow<T> = scope.createFromSuspending(defaultValue, init)
