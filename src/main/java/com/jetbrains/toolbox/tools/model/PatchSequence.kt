/*
 * Serializable record that pairs a base tool instance with its patches.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class PatchSequence(
  val baseItem: ToolInstance,
  val patches: List<ToolPatch>
) {
  init {
    // Construction throws IllegalArgumentException when the patch list is empty.
    require(patches.isNotEmpty()) {
      "Patches shouldn't not be empty"
    }
  }

  object Factory
}
