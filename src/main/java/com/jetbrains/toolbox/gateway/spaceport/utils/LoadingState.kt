package com.jetbrains.toolbox.gateway.spaceport.utils

/**
 * A value fetched from the spaceport service: still loading, loaded, or failed with its error.
 */
sealed interface LoadingState<out T> {
    data object Loading : LoadingState<Nothing>
    data class Loaded<T>(val result: T) : LoadingState<T>
    data class Failed(val error: Throwable) : LoadingState<Nothing>
}
