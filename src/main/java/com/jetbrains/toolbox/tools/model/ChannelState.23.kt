package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState : State {
  val channel: Channel
  val changeOptions: ChangeOptions?

  sealed interface Configuring : ChannelState, HoldsInstalledTool

  /**
   * States that carry the build being moved toward.
   */
  sealed interface HasTargetBuild : ChannelState {
    val build: ToolBuild
  }

  // Marks a state that ends the channel's state flow.
  interface Terminal

  // Installation failed; keeps the tool and the reason for the failure.
  @Serializable
  data class InstallationUnsuccessful(
    override val channel: Channel,
    override val tool: InstallingTool,
    val reason: @Polymorphic LocalizableString,
  ) : ChannelState, Terminal {
    /**
     * A failed installation offers no changes, so this is fixed to noChanges and never null,
     * unlike the nullable declaration.
     */
    override val changeOptions: ChangeOptions = ChangeOptions.noChanges
  }
}
