package com.jetbrains.toolbox.ui

/**
 * Splits this text so that every occurrence of [part] (ignoring case) stands as a piece of its own:
 * "Dev-box dev" split by "dev" gives ["Dev", "-box ", "dev"]. An empty [part] leaves the text whole.
 */
internal fun String.splitTextIncludingSubstrings(part: String): List<String> {
    if (part.isEmpty()) return listOf(this)
    val fragments = mutableListOf<String>()
    var start = 0
    while (true) {
        val found = indexOf(part, start, ignoreCase = true)
        if (found < 0) break
        if (found > start) fragments += substring(start, found)
        fragments += substring(found, found + part.length)
        start = found + part.length
    }
    if (start < length) fragments += substring(start)
    return fragments
}
