/*
 * Copies a map and drops each entry whose value is null, so the result has a non-nullable value
 * type.
 */
package com.jetbrains.toolbox.common.extensions

fun <K, V> Map<K, V?>.filterNotNullValues(): Map<K, V> = buildMap {
    this@filterNotNullValues.forEach { (key, value) ->
        if (value != null) {
            put(key, value)
        }
    }
}
