/*
 * Builds a name under tempRoot from the prefix, a dash and a random long, retrying while that path
 * exists; createTempDirectory then creates it along with missing parents.
 */
package com.jetbrains.toolbox.common.io

import kotlin.random.Random
import okio.FileSystem
import okio.Path

fun FileSystem.createTempDirectory(tempRoot: Path, prefix: String): Path {
    val tempDirectory= getTempDirectory(tempRoot, prefix)

    createDirectories(tempDirectory)
    return tempDirectory
}

fun FileSystem.getTempDirectory(tempRoot: Path, prefix: String): Path {
    var tempDirectoryPath: Path
    do {
        // nextLong can be negative, which gives a name such as "tmp--42".
        tempDirectoryPath = tempRoot / "$prefix-${Random.nextLong()}"
    } while (exists(tempDirectoryPath))
    return tempDirectoryPath
}
