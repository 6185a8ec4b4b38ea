/*
 * Renders a GC option as -XX:+Use<value>GC, so value G1 gives -XX:+UseG1GC.
 */
package com.jetbrains.toolbox.intellij.vmoptions

internal data class GcOptionImpl(override val value: String) : VmOption.GC {
  override fun toString(): String = "-XX:+Use${value}GC"
}
