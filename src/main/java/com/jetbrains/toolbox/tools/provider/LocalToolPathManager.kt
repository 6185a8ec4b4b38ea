package com.jetbrains.toolbox.tools.provider

import okio.Path

/**
 * Holds the paths to scan. Each added path carries an integer priority.
 */
interface LocalToolPathManager {
    fun getPathsToScan(): List<PathToScan>
    fun addPathToScan(path: Path, priority: Int)
    fun removePathToScan(path: Path)
}
