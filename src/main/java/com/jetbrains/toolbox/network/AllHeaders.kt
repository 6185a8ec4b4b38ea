@file:JvmName("CustomHeaderContributorKt")

package com.jetbrains.toolbox.network

/**
 * Returns the combined set of HTTP headers.
 * Headers are READ in order of precedence, beginning with [CustomHeaderSource.EXTERNAL].
 * Conflicting header keys will be overwritten in order of precedence.
 */
fun allHeadersFrom(contributors: List<CustomHeaderContributor>): Map<String, String> {
    val allHeaders = mutableMapOf<String, String>()

    // Sort by descending source so we get EXTERNAL headers
    // before the others so they can be
    // overwritten by user-defined headers if they are the same key
    val sorted = contributors.sortedByDescending { it.source.value }
    // Later writes win: EXTERNAL {X=a} then USER_DEFINED {X=b} gives X=b. The sort is stable, so
    // equal sources keep list order. An empty list gives an empty map.
    sorted.forEach { originalMap ->
        originalMap.customHeaders().forEach { entry ->
            allHeaders[entry.key] = entry.value
        }
    }

    return allHeaders
}

@JvmName("allHeadersOf")
fun List<CustomHeaderContributor>.allHeadersFrom(): Map<String, String> = allHeadersFrom(this)
