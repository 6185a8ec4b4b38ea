/*
 * Formats a path for display, shortening paths under home to ~ except on Windows; for example,
 * home/a/b becomes ~/a/b.
 */
package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.platform.OS
import okio.Path
import okio.Path.Companion.toPath

fun getPresentablePath(path: Path, os: OS.Type = OS.type, home: Path = StandardPaths.home): String {
    return if (os != OS.Type.Windows && home.contains(path)) {
        "~".toPath().resolve(path.relativeTo(home)).toString()
    } else {
        path.toString()
    }
}
