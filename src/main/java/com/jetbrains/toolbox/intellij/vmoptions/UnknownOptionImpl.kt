/*
 * Keeps an unrecognized line as is and writes it back unchanged.
 */
package com.jetbrains.toolbox.intellij.vmoptions

internal data class UnknownOptionImpl(override val value: String) : VmOption.Unknown {
  override fun toString(): String = value
}
