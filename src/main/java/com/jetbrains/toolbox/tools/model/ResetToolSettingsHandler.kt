package com.jetbrains.toolbox.tools.model

/**
 * A handler to reset tool settings
 */
interface ResetToolSettingsHandler {
  /**
   * Resets the settings of a given Tool instance
   * @return a copy of the given Tool instance with reset settings, or null
   */
  suspend fun resetSettings(toolInstance: ToolInstance): ToolInstance?

  /**
   * Get a priority of the handler
   */
  fun getPriority(): Priority = Priority.DEFAULT

  /**
   * Defines the priority of a reset tool settings handler
   */
  enum class Priority {
    /**
     * Declaration order gives HIGH the lower ordinal, so natural enum ordering puts HIGH before
     * DEFAULT.
     */
    HIGH,
    DEFAULT
  }
}
