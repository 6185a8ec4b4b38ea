package com.jetbrains.toolbox.viewmodel

/**
 * An item that scores how well it matches a search filter; 0 or less means no match.
 */
interface Rankable {
    fun rankByMatch(filter: String): Int
}

fun <T : Rankable> List<T>.rankedByMatch(filter: String): List<T> {
    if (filter.isEmpty()) {
        // fast escape
        return this
    }

    // Scores of zero or below are dropped; equal scores keep their input order.
    return map { it to it.rankByMatch(filter) }
        .filter { it.second > 0 }
        .sortedByDescending { it.second }
        .map { it.first }
}
