/*
 * Wraps a MutableSharedFlow so that producers can signal completion. `onNext` and `onFinish` emit
 * wrapped elements, and `flow` unwraps them, ending each collection when the End marker arrives.
 */
package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.transformWhile

class FinishMarkedSharedFlow<T>(replay: Int) {
  /**
   * With no extra buffer and SUSPEND, `onNext` and `onFinish` suspend while a subscriber lags more
   * than `replay` elements behind.
   */
  private val innerSharedFlow: MutableSharedFlow<Element<T>> = MutableSharedFlow(
    replay = replay,
    extraBufferCapacity = 0,
    onBufferOverflow = BufferOverflow.SUSPEND,
  )

  sealed interface Element<out T> {
    data object End : Element<Nothing>
    class Next<T>(val value: T) : Element<T>
  }

  suspend fun onNext(value: T) {
    innerSharedFlow.emit(Element.Next(value))
  }

  suspend fun onFinish() {
    innerSharedFlow.emit(Element.End)
  }

  // Emits the values until the end marker arrives
  val flow: Flow<T>
    get() = innerSharedFlow.transformWhile { element ->
      when (element) {
        is Element.End -> false
        is Element.Next -> {
          emit(element.value)
          true
        }
      }
    }
}
