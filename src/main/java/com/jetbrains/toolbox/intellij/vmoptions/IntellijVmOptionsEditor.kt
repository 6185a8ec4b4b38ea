/*
 * Edits the key map inherited from IntellijVmOptionsProvider in place. Each edit replaces or drops
 * the entry for the option's key, so a new GC option overwrites the old one instead of adding a
 * second line.
 */
package com.jetbrains.toolbox.intellij.vmoptions

internal class IntellijVmOptionsEditor (
  options: List<VmOption>
) : IntellijVmOptionsProvider(options), VmOptionsEditor {

  override fun applyVmOption(other: VmOption) {
    optionMap[getKey(other)] = other
  }

  override fun removeVmOption(other: VmOption) {
    optionMap.remove(getKey(other))
  }

  override fun setSystemProperty(name: String, value: String) {
    // The -D prefix is stripped before the option is built, so '-Dfoo' and 'foo' update the same
    // entry.
    applyVmOption(VmOption.createSystemOption(getWithoutSystemPrefix(name), value))
  }

  override fun removeSystemProperty(name: String) {
    optionMap.remove(Key.System(getWithoutSystemPrefix(name)))
  }

  override fun removeOptionsByPrefix(prefix: String) {
    // Keys are collected into a list before any removal, so the map is not changed while its
    // entries are being iterated. Matching uses the rendered text, so the prefix -XX:+Use removes
    // the GC entry.
    optionMap.entries.filter { it.value.toString().startsWith(prefix) }.map { it.key }.forEach { optionMap.remove(it) }
  }

  override fun clear() {
    optionMap.clear()
  }

  @Suppress("unused")
  fun asVmOptionsProvider(): IntellijVmOptionsProvider = IntellijVmOptionsProvider(options)
}
