/*
 * Declares creating and resolving temporary paths, asynchronous deletion returning a Boolean, and
 * retaining a collection of paths.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.Deferred
import okio.Path

interface FileUtils {
  fun createTempDirectory(prefix: String): Path
  fun newTempPath(prefix: String): Path

  fun getTempDirectory(name: String): Path
  fun asyncDelete(path: Path): Deferred<Boolean>

  fun retain(paths: Collection<Path>)
}
