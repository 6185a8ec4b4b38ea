/*
 * Orders items so each one follows its dependencies, using depth-first search. Dependencies that
 * are not in the receiver are added too.
 */
package com.jetbrains.toolbox.common

@Suppress("unused")
fun <T> Iterable<T>.sortedTopologically(dependencies: (T) -> List<T>): List<T> {
    val visited = mutableSetOf<T>()
    val result = mutableListOf<T>()
    for (item in this) {
        dfs(visited, dependencies, result, item)
    }
    return result
}

private fun <T> dfs(visited: MutableSet<T>, dependencies: (T) -> List<T>, result: MutableList<T>, item: T) {
    if (item in visited) {
        return
    }
    // Marking an item before recursing ends cycles instead of looping forever.
    visited.add(item)
    for (dependency in dependencies(item)) {
        dfs(visited, dependencies, result, dependency)
    }
    result.add(item)
}
