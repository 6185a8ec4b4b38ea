package com.jetbrains.toolbox

/**
 * Search-filter match used by the lists: the value contains the filter, ignoring case.
 */
fun String.valueMatches(filter: String): Boolean = contains(filter, ignoreCase = true)

/**
 * The value's text (a build number, a name…) matches the filter; null never matches.
 */
@JvmName("anyValueMatches")
fun valueMatches(value: Any?, filter: String): Boolean = value?.toString()?.valueMatches(filter) ?: false
