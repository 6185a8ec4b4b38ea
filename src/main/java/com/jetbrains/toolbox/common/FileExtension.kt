/*
 * Wraps an extension without its dot, and checks, strips or appends the dot-prefixed suffix on
 * names and paths.
 */
package com.jetbrains.toolbox.common

import okio.Path

@JvmInline
value class FileExtension(private val value: String) {
    fun matches(path: Path) = path.name.endsWith(".$value")
    fun removeFrom(name: String) = name.removeSuffix(".$value")
    fun appendTo(name: String) = "$name.$value"
}
