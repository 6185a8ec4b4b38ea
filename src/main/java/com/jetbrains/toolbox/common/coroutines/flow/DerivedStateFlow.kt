/*
 * Presents a value getter and a separate change flow as one StateFlow: `value` and `replayCache`
 * call the getter on every read, while collectors get the flow with consecutive duplicates
 * dropped.
 */
package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged

@Deprecated("Read javadoc for details")
class DerivedStateFlow<out T>(
  private val getValue: () -> T,
  private val flow: Flow<T>
) : StateFlow<T> {

  override val replayCache: List<T>
    get() = listOf(value)

  override val value: T
    get() = getValue()

  override suspend fun collect(collector: FlowCollector<T>): Nothing {
    flow.distinctUntilChanged().collect(collector)
    error("Unreachable")
  }
}
