/*
 * Helpers on okio Path split the last name segment at its final dot, and contains checks ancestry
 * by walking up the other path's parents.
 */
package com.jetbrains.toolbox.common.io

import okio.Path

internal val Path.extensionWithoutDot: String?
    get() {
        val name = name
        val lastDotIdx = name.lastIndexOf('.')

        // With no dot the result is null, while "a." gives an empty string.
        if (lastDotIdx == -1)
            return null
        return name.substring(lastDotIdx + 1)
    }

internal val Path.nameWithoutExtension: String
    get() {
        val name = name
        val lastDotIdx = name.lastIndexOf('.')

        // A dot at index 0, as in ".gitignore", counts as part of the name, so the whole name is
        // returned.
        if (lastDotIdx <= 0)
            return name
        return name.substring(0, lastDotIdx)
    }


fun Path.contains(other: Path): Boolean {
    var current: Path? = other
    do {
        // The first pass compares other itself, so a path contains itself.
        if (this == current)
            return true
        current = current?.parent
    } while (current != null)

    return false
}
