/*
 * Holds a system property under its bare name and renders it as -Dname=value.
 */
package com.jetbrains.toolbox.intellij.vmoptions

internal data class SystemOptionImpl(override val name: String, override val value: String) : VmOption.System {
  init {
    // The name must not start with -D, because rendering adds -D itself.
    require(!name.startsWith("-D")) { "name='$name' should not start with '-D'" }
  }
  override fun toString(): String = "-D$name=$value"
}
