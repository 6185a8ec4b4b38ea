package com.jetbrains.toolbox.dotDesktopFiles

import okio.Path

/**
 * An implementation returns an empty map when the file did not exist, and rewrites it only when an
 * entry is missing or differs.
 */
interface DotDesktopAccessor {

    /**
     * Reads the [dotDesktopFilePath] to read all entries.
     * Then the [dotDesktopFilePath] is changed in such a way that all entries from [dotDesktopFilePath], that are also in [updatedDotDesktopEntries],
     * have the values of the entries from [updatedDotDesktopEntries].
     * The entries of [dotDesktopFilePath] with keys that are in [customizableEntries] are kept in their current values, and only the keys that do not exist yet are added with the values [customizableEntries].
     * Any entry of [updatedDotDesktopEntries] that, after first two steps, do not exist in the .desktop file, is added with the value mentioned in [updatedDotDesktopEntries]
     *
     * Returns all entries from [dotDesktopFilePath] if they already existed (before the underlying file was potentially rewritten)
     */
    fun ensureDotDesktopFile(dotDesktopFilePath: Path,
                             updatedDotDesktopEntries: Map<String, String>,
                             customizableEntries: Map<String, String> = emptyMap()): Map<String, String>
}
