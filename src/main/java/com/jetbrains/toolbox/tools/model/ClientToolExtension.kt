package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

/**
 * An extra capability of a tool.
 */
@Serializable
@SerialName("jbclient")
data class ClientToolExtension(
  /**
   * A nullable launch command.
   */
  @Serializable(with = OkioPathSerializer::class)
  val clientLaunchCommand: Path? = null,
) : ToolExtension {

  /**
   * Empty holder so factory functions can be declared as extensions on
   * ClientToolExtension.Factory.
   */
  object Factory
}
