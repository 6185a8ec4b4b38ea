package com.jetbrains.toolbox.tools.model

interface ToolUpdateConfigurator : ToolConfigurator {
  /**
   * Takes the updated instance and the instance from before the update; a suspend function that may return null.
   */
  suspend fun configureAfterUpdate(toolInstance: ToolInstance, previousToolInstance: ToolInstance): ToolInstance?
}
