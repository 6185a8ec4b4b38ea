package com.jetbrains.toolbox.enterprise.rest

/**
 * Fetches [ToolOptions] for the given tools.
 */
interface EnterpriseToolOptionsProvider {
  /**
   * This call suspends, and callers must handle a null result.
   */
  suspend fun getToolOptions(tools: List<AppTypeAndBuild>): ToolOptions?
}
