/*
 * Exposes the paths to scan, with calls to add a path with a levels count or remove one.
 */
package com.jetbrains.toolbox.tools.provider

import okio.Path

interface LocalToolPathManager {
    val pathsToScan: List<PathToScan>
    fun addPathToScan(path: Path, levels: Int)
    fun removePathToScan(path: Path)
}
