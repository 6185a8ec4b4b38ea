/*
 * Supplies an optional FusAssistant asynchronously, along with a priority and an active flag.
 */
package com.jetbrains.toolbox.fus

interface FusAssistantProvider {
  val priority: Priority
  suspend fun getFusAssistant(): FusAssistant?
  val isActive: Boolean

  enum class Priority {
    DEFAULT,
    OVERRIDE_MEDIUM
  }
}
