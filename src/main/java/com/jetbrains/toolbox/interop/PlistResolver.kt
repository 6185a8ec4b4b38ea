/*
 * Maps a path to an executable path; the result may be null.
 */
package com.jetbrains.toolbox.interop

import okio.Path

interface PlistResolver {
    fun resolveExecutablePath(path: Path): Path?
}
