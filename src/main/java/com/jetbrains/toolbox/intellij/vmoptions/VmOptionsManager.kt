package com.jetbrains.toolbox.intellij.vmoptions

import okio.Path

/**
 * This can be used to create a VmOptionsProvider object based on the given file path.
 */
interface VmOptionsManager {
  /**
   * Creates a `VmOptionsProvider` instance for managing VM options associated with the specified file path.
   * returns `null` if there's an issue.
   */
  suspend fun createProvider(path: Path): VmOptionsProvider

  /**
   * Edits the VM options file located at the given path using the provided block function.
   * The block function receives a `VmOptionsEditor` instance that facilitates reading and
   * modifying VM options.
   * returns the new `VmOptionsProvider` instance or null if there is an issue.
   */
  suspend fun edit(path: Path, rules: ValidationRules? = null, block: VmOptionsEditor.() -> Unit): VmOptionsProvider

  data class ValidationRules(val defaultXmx: VmOption.Xmx?, val incompatibleVmOptionPrefixes: Set<String> = emptySet())
}
