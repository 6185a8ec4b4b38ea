package com.jetbrains.toolbox.accounts

/**
 * Outcome of a secret or token lookup: [Found], [NotFound] (absent or rejected, so a new login is
 * needed) or [Unavailable] (the store or server could not be reached; try again later).
 */
sealed class LookupResult<out T> {
    data class Found<out T>(val value: T) : LookupResult<T>()
    data class NotFound(val message: String) : LookupResult<Nothing>()
    data class Unavailable(val message: String) : LookupResult<Nothing>()

    inline fun <R> flatMap(transform: (T) -> LookupResult<R>): LookupResult<R> = when (this) {
        is Found -> transform(value)
        is NotFound -> this
        is Unavailable -> this
    }

    inline fun <R> map(transform: (T) -> R): LookupResult<R> = flatMap { Found(transform(it)) }
}
