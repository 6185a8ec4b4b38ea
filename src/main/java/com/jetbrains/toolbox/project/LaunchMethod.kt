package com.jetbrains.toolbox.project

/**
 * Represents a method of launching a project tool.
 */
sealed interface LaunchMethod {

  /**
   * ID of this launch method.
   */
  val id: LaunchMethodId

}
