/*
 * A mutable view of VM options that adds setting, removal by option, name or prefix, and clearing
 * on top of VmOptionsProvider.
 */
package com.jetbrains.toolbox.intellij.vmoptions

interface VmOptionsEditor : VmOptionsProvider {

  fun applyVmOption(vmOption: VmOption)

  fun removeVmOption(vmOption: VmOption)
  fun setSystemProperty(name: String, value: String)

  fun removeSystemProperty(name: String)

  fun removeOptionsByPrefix(prefix: String)
  fun clear()
}
