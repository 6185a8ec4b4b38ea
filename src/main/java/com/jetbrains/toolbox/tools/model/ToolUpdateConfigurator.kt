package com.jetbrains.toolbox.tools.model

interface ToolUpdateConfigurator : ToolConfigurator {
  /**
   * Takes previous and actual instances; a suspend function that may return null.
   */
  suspend fun configureAfterUpdate(previous: ToolInstance, actual: ToolInstance): ToolInstance?
}
