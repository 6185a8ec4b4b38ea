package com.jetbrains.toolbox.gateway.pluginManagement

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import kotlin.time.Duration

/**
 * A flow that is a mix of [Flow] and [StateFlow].
 * It allows to lazily subscribe to a producer of values like [Flow], but still
 * provides the same value to all listeners like [StateFlow].
 */
@OptIn(ExperimentalCoroutinesApi::class)
class LazyFlow<P : Any?, T : Any?> internal constructor(
  private val scope: CoroutineScope,
  cacheTtl: Duration,
  inputFlow: Flow<P>,
  notReadyValue: T,
  private val producer: suspend (P) -> T,
) {
  /**
   * A [StateFlow] of this lazy flow's loading state.
   * It is `true` when the flow is loading a value.
   */
  private val _isLoading = MutableStateFlow(false)

  /**
   * A [SharedFlow] that a coroutine can use to indicate that the cached value is no longer valid.
   * The flow does not save previous values, so a coroutine can emit to it and forget about it.
   *
   * Normally there is no need to use this flow directly, as it can be configured
   * with [cacheTtl] in the constructor. This flow exists for cases where immediate invalidation is needed.
   */
  internal val invalidateCachesTrigger = MutableSharedFlow<Unit>(
    replay = 0,
    extraBufferCapacity = 1,
  )

  /**
   * A flow that actually does the job of this lazy flow.
   * The purpose of this [flow] is cache [producer] when retrieving its value.
   * The cache is invalidated when the following happens:
   * 1. Any time after [cacheTtl] has passed.
   * 2. When [invalidateCachesTrigger] is emitted to.
   *
   * Every new parameter emitted by [inputFlow] also makes [producer] compute a new value.
   */
  private val flow: SharedFlow<T>

  init {
    // This loop runs for as long as scope is active, whether or not anyone subscribes.
    scope.launch {
      // Invalidate the caches periodically
      while (true) {
        delay(cacheTtl)
        // tryEmit never suspends; with no subscriber, or with one invalidation already buffered,
        // this signal is dropped.
        invalidateCachesTrigger.tryEmit(Unit)
      }
    }

    // The trigger starts with one Unit so combine emits as soon as inputFlow does. mapLatest
    // cancels a running producer when a newer parameter or invalidation arrives. Upstream stays
    // alive for cacheTtl after the last subscriber leaves; then the replay is cleared at once, so
    // a later collector, getCurrentValue included, first gets notReadyValue.
    flow = combine(
      inputFlow,
      invalidateCachesTrigger.onStart { emit(Unit) },
    ) { queryParams, _ -> queryParams }
      .onEach { _isLoading.value = true }
      .mapLatest(producer)
      .onEach { _isLoading.value = false }
      .onStart { emit(notReadyValue) }
      .shareIn(
        scope = scope,
        started = SharingStarted.WhileSubscribed(cacheTtl.inWholeMilliseconds, replayExpirationMillis = 0),
        replay = 1,
      )
  }

  /**
   * Always an accessible value of the loading state of this flow.
   */
  fun isLoading(): StateFlow<Boolean> = _isLoading

  /**
   * Immediately invalidates the caches for this flow.
   */
  fun invalidateCaches() {
    // Dropped without error if an invalidation is already buffered for a slow collector.
    invalidateCachesTrigger.tryEmit(Unit)
  }

  /**
   * Returns the current value of the flow
   */
  suspend fun currentValue(): T = flow.first()

  /**
   * Returns the flow that contains the value
   */
  fun subscribe(): Flow<T> = flow
}
