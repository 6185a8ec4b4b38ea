package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.tools.WellKnownApplications
import kotlinx.serialization.Serializable

/**
 * Sealed, so every state is declared alongside this interface and a when over a ChannelState can
 * cover all cases without an else branch.
 */
@Serializable
public sealed interface ChannelState : State {
  /**
   * The tool is being configured after an install or an update.
   */
  public sealed interface Configuring : ChannelState, HoldsInstalledTool

  /**
   * Base type for all states with [build] involved
   */
  public sealed interface HasTargetBuild : ChannelState {
    /**
     * Gets the build this tool was prepared to install.
     */
    public val build: ToolBuild
  }

  /**
   * Information about the channel from which the tool comes
   */
  public val channel: Channel

  /**
   * Change options for tool
   */
  public val changeOptions: ChangeOptions

  /**
   * Basic state associated with an EphemeralTool without any information about the installed or target builds.
   * @property channel Information from which channel this tool comes from.
   * @property tool An information for installed or target builds and current modification status.
   */
  @Serializable
  public data class Initial(
    /**
     * Information about the channel from which the tool comes
     */
    override val channel: Channel,
    /**
     * Information about an EphemeralTool, its version and status
     */
    override val tool: EphemeralTool,
  ) : ChannelState {
    /**
     * Change options for tool
     */
    override val changeOptions: ChangeOptions
      get() = ChangeOptions.noChanges
  }

  /**
   * State of a tool found preinstalled in an installation directory.
   */
  public data class Preinstalling(
    /**
     * Tool information from the installation directory
     */
    val preinstalledChannel: PreinstalledChannel,
  ) :
    ChannelState {
    /**
     * Rebuilt on every read rather than stored, as is tool below. Only the installation directory
     * comes from preinstalledChannel; the update filter is always a default UpdateFilter(),
     * whatever the preinstalled tool declares.
     */
    override val channel: Channel
      get() = Channel(
        updateFilter = UpdateFilter(),
        installationDirectory = preinstalledChannel.installationDirectory,
      )

    /**
     * Placeholder tool of an unknown application with a zero build number
     */
    override val tool: InstallingTool
      get() = InstallingTool(
        WellKnownApplications.unknown,
        "",
        "",
        BuildNumber.ZERO,
        null,
        null,
      )

    /**
     * Change options for tool
     */
    override val changeOptions: ChangeOptions get() = ChangeOptions.noChanges
  }

}
