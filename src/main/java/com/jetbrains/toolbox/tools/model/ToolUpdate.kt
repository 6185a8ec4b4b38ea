/*
 * Models a serializable tool update as either a patch sequence or a full build, each carrying the
 * target build and any earlier failed update.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ToolUpdate {
  val build: ToolBuild

  /**
   * Both variants default this to null when no earlier failure is given.
   */
  val previousFailedUpdate: FailedUpdate?

  @Serializable
  data class Patches(
    override val build: ToolBuild,
    val patches: PatchSequence,
    override val previousFailedUpdate: FailedUpdate? = null,
  ) : ToolUpdate

  @Serializable
  data class Full(
    override val build: ToolBuild,
    override val previousFailedUpdate: FailedUpdate? = null,
  ) : ToolUpdate


  object Factory
}
