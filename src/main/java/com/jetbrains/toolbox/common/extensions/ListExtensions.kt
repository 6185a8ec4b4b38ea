package com.jetbrains.toolbox.common.extensions

/**
 * Splits a list into its head element and the remaining tail list.
 *
 * @return a [Pair] where the first element is the first item in the list
 * and the second element is a [List] containing all remaining elements after the first,
 * or null if the list is empty or its first item is null
 */
fun <T> List<T>.headTail(): Pair<T, List<T>>? =
    firstOrNull()?.let { first ->
        Pair(first, subList(1, size))
    }
