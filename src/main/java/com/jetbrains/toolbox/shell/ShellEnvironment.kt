/*
 * Exposes a shell's PATH entries, named values and executable lookup.
 */
package com.jetbrains.toolbox.shell

import okio.Path

interface ShellEnvironment {
    val path: List<Path>
    fun findExecutable(name: String): Path?
    operator fun get(name: String): String?
}
