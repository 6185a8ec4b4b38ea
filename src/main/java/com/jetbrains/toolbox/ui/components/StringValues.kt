/*
 * Lets a string list be destructured into three values, with missing entries read as empty
 * strings.
 */
package com.jetbrains.toolbox.ui.components

class StringValues(private val list: List<String>) {
    operator fun component1(): String = list.getOrNull(0) ?: ""
    operator fun component2(): String = list.getOrNull(1) ?: ""
    operator fun component3(): String = list.getOrNull(2) ?: ""
}
