/*
 * Rewrites each command argument by replacing every occurrence of each mapping key, applied in map
 * iteration order.
 */
package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.Command

fun Command.getArguments(mappings: Map<String, String>) = arguments.map { arg ->
    var result = arg
    mappings.forEach { entry ->
        result = result.replace(entry.key, entry.value)
    }
    return@map result
}
