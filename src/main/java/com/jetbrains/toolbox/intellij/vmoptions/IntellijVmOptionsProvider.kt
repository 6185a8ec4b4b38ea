/*
 * Indexes a list of VM options by key. Xmx and GC each have a single slot, system properties are
 * keyed by bare name, and other lines are keyed by their text. associateBy keeps the last option
 * for a repeated key, at the position where that key first appeared. toString writes the remaining
 * options one per line in that order.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import java.util.UUID

internal open class IntellijVmOptionsProvider(
  options: List<VmOption>
) : VmOptionsProvider {

  protected val optionMap: MutableMap<Key, VmOption> = options.associateBy { getKey(it) }.toMutableMap()

  override val options: List<VmOption>
    get() = optionMap.values.toList()

  override val xmx: VmOption.Xmx?
    get() = optionMap[Key.Xmx] as? VmOption.Xmx

  /**
   * Takes the name with or without -D, so '-Didea.config.path' and 'idea.config.path' find the
   * same entry.
   */
  override fun getSystemProperty(property: String): VmOption? = optionMap[Key.System(getWithoutSystemPrefix(property))]

  protected fun getKey(option: VmOption): Key {
    return when (option) {
      is VmOption.Xmx -> Key.Xmx
      is VmOption.GC -> Key.GC
      is VmOption.System -> Key.System(option.name)
      is VmOption.Unknown -> if (option.value.startsWith("#")) Key.Comment() else Key.Unknown(option.value)
    }
  }

  protected fun getWithoutSystemPrefix(s: String) = s.removePrefix("-D")

  override fun toString(): String {
    return optionMap.values.joinToString("\n")
  }

  protected sealed interface Key {
    data object Xmx: Key
    data object GC: Key
    data class System(val name: String) : Key
    data class Unknown(val value: String): Key
    /**
     * The default id is a random UUID, so two Comment keys are equal only if they were built with
     * the same id.
     */
    data class Comment(val id: String = UUID.randomUUID().toString()): Key
  }
}
