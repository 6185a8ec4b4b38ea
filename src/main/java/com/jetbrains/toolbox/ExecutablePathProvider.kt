package com.jetbrains.toolbox

/**
 * Exposes the executable location as a plain absolute String.
 */
interface ExecutablePathProvider {
  val absolutePath: String
}

/** A provider that asks [path] each time the path is read. */
fun ExecutablePathProvider(path: () -> String): ExecutablePathProvider = object : ExecutablePathProvider {
  override val absolutePath: String get() = path()
}
