/*
 * Abstraction for querying usable disk space, optionally creating the directory first.
 */
package com.jetbrains.toolbox

import okio.Path

interface StorageUtils {
  fun getFreeSpace(path: Path, createRequested: Boolean): Long
}
