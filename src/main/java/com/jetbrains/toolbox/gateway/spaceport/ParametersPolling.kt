package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Polls [EnvParametersVm.loadProfileParameters] with exponential backoff (1 s → 15 s max)
 * until the coroutine scope is cancelled.
 */
internal class ParametersPolling(
    private val vm: EnvParametersVm,
    private val scope: CoroutineScope,
) {
    suspend fun poll() {
        // immediate initial load
        vm.loadProfileParameters()
        var retryDelay = 1_000L
        val maxRetryDelay = 15_000L
        while (scope.isActive) {
            delay(retryDelay)
            val result = vm.loadProfileParameters()
            retryDelay = if (result.isSuccess) {
                // Any success resets the backoff to the base interval.
                1_000L
            } else {
                // Each failure doubles the delay, so it goes 1 s, 2 s, 4 s, 8 s, then stays capped
                // at 15 s.
                minOf(retryDelay * 2, maxRetryDelay)
            }
        }
    }
}
