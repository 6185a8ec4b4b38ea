package com.jetbrains.toolbox.fus

/**
 * Maps an enum value to its `toString()`.
 */
object EnumNameMapper : (Enum<*>) -> String {

  /**
   * Uses toString(), so an enum that overrides it reports that text.
   */
  override fun invoke(it: Enum<*>): String = it.toString()
}
