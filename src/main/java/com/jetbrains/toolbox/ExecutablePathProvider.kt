package com.jetbrains.toolbox

/**
 * Exposes the executable location as a plain absolute String.
 */
interface ExecutablePathProvider {
  val absolutePath: String
}
