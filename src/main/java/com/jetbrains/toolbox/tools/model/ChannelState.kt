@file:UseSerializers(OkioPathSerializer::class)

package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.WellKnownApplications
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.UseSerializers
import okio.Path

/**
 * Returns the current [State] as a [ToolInstance] or null.
 * Null is returned if the state is other than [ChannelState]
 * or the tool instance is other than [InstalledTool].
 */
fun State.toToolInstanceOrNull(): ToolInstance? =
    if (this is ChannelState) (tool as? InstalledTool)?.let { ToolInstance(channel, it) } else null

/**
 * Never returns null, unlike toToolInstanceOrNull: the receiver type already holds an installed
 * tool, so no cast is needed.
 */
fun ChannelState.HoldsInstalledTool.toToolInstance() = ToolInstance(channel, tool)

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

    interface HoldsInstalledTool {
        val channel: Channel
        val tool: InstalledTool
    }

    @Serializable
    data class Idle(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions
    ) : ChannelState, HoldsInstalledTool

    /**
     * requestNumber defaults to 0, so encoded data without it still decodes as Refreshing.
     */
    @Serializable
    data class Refreshing(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        val requestNumber: Int = 0,
    ) : ChannelState, HoldsInstalledTool


  /**
   * The state performs an action that can be cancelled
   */
  interface Cancelable

  /**
   * The state will perform a measurable action
   */
  interface Measurable {
    val progress: ActionProgress
  }


  @Serializable
  data class CheckingForUpdates(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
  ) : ChannelState, HasTargetBuild, Measurable, HoldsInstalledTool, Cancelable {
    /**
     * Left out of the serialized form, so every instance, including a decoded one, starts with a
     * fresh progress at 0 labelled "Downloading…".
     */
    @Transient
    override val progress = ActionProgress(0, trl("Downloading…"))
  }

    // The channel while a downloaded build is installed from its unpacked directory.
    @Serializable
    data class Installing(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(with = OkioPathSerializer::class)
        val unpackedDirectory: Path,
        val stage: ChannelEvent.ResumeInstallation.Stage? = null
    ) : ChannelState, HasTargetBuild

  /**
   * Recovering holds an installed tool but is neither Configuring nor HasTargetBuild, so checks
   * for those subtypes exclude it.
   */
  @Serializable
  data class Recovering(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions
  ) : ChannelState, HoldsInstalledTool

  /** A tool in the process of self-update. */
  @Serializable
  data class SelfUpdate(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    @Serializable(with = OkioPathSerializer::class)
    val unpackedDirectory: Path,
  ) : ChannelState, HasTargetBuild

  /**
   * A self-update of [tool] to [build] that is waiting to be applied.
   *
   * @property unpackedDirectory the directory containing the unpacked update.
   */
  @Serializable
  data class SelfUpdatePending(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    @Serializable(with = OkioPathSerializer::class)
    val unpackedDirectory: Path,
    val proceedOnceInBackground: Boolean,
  ) : HasTargetBuild

    @Serializable
    data class ConfiguringAfterInstall(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
    ) : ChannelState, Configuring

    /**
     * Unlike ConfiguringAfterInstall, this also carries the tool instance that was in place before
     * the update.
     */
    @Serializable
    data class ConfiguringAfterUpdate(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        val previousToolInstance: ToolInstance,
    ) : ChannelState, Configuring

    /**
     * State when the tool for this channel is being uninstalled.
     *
     * @property channel the channel to uninstall the tool from
     * @property tool the installed tool
     * @property changeOptions installation options we are changing into
     * @property removeToolDirectory flag indicating whether the tool's directory should be removed
     */
    @Serializable
    public data class Uninstalling(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        val removeToolDirectory: Boolean = true,
    ) : ChannelState,
        HoldsInstalledTool


    /**
     * Tool is being downloaded
     */
    @Serializable
    data class Downloading(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild
    ) : ChannelState, Cancelable, HasTargetBuild, Measurable {
        /**
         * Not serialized, so a decoded Downloading restarts at progress 0; kotlinx.serialization
         * needs this default to skip the field.
         */
        @Transient
        override val progress: ActionProgress =
            ActionProgress(0, trl("Downloading…"))
    }

  /**
   * Represents the update scenario which involves downloading the patches for the tool
   */
  @Serializable
  data class PatchDownloading(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val patches: PatchSequence,
  ) : ChannelState, Cancelable, HoldsInstalledTool, HasTargetBuild, Measurable {

    /**
     * Not serialized, so a decoded state always restarts at 0 with the downloading label; kotlinx
     * needs this default for transient properties.
     */
    @Transient
    override val progress: ActionProgress = ActionProgress(0, trl("Downloading…"))
  }

    @Serializable
    data class Verifying(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(OkioPathSerializer::class)
        val file: Path,
    ) : ChannelState, Cancelable, HasTargetBuild

    @Serializable
    data class PatchVerifying(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        val patches: List<Pair<ToolPatch, @Serializable(with = OkioPathSerializer::class) Path>>,
    ) : ChannelState, Cancelable, HasTargetBuild, HoldsInstalledTool

  

  // The backup stored in backupDirectory is being verified.
  @Serializable
  data class BackupVerifying(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    @Serializable(with = OkioPathSerializer::class) val backupDirectory: Path,
  ) : ChannelState,
    Cancelable,
    HasTargetBuild {}

  // State while the downloaded build file is being unpacked.
  @Serializable
  data class Unpacking(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    @Serializable(with = OkioPathSerializer::class)
    val file: Path,
    ) : ChannelState, Cancelable, HasTargetBuild

  @Serializable
  data class Patching(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    // Patch paths are serialized with the Okio path serializer.
    val patches: List<Pair<ToolPatch, @Serializable(with = OkioPathSerializer::class) Path>>
  ) : ChannelState, Cancelable, HasTargetBuild, HoldsInstalledTool

  /**
   * State in which a target build has been selected for an installed tool, but the update has not started yet.
   */
  @Serializable
  data class UpdatePending(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    @Serializable(with = OkioPathSerializer::class) val directory: Path,
    val reason: UninstallResult
  ) : ChannelState, HasTargetBuild, HoldsInstalledTool

  data class RefreshingPendingUpdate(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val directory: Path,
    val reason: UninstallResult
  ) : ChannelState, HasTargetBuild, HoldsInstalledTool


    /**
     * Holds the installed tool without being a Configuring state; OkioPathSerializer is needed
     * because kotlinx.serialization has no built-in serializer for okio Path.
     */
    @Serializable
    data class CancellingPendingUpdate(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        @Serializable(with = OkioPathSerializer::class)
        val directory: Path,
    ) : ChannelState, HoldsInstalledTool

  // State in which a tool reconfigurator is applied to an installed tool.
  @Serializable
  data class ApplyingConfigurator(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    val configurator: ToolReconfigurator,
  ) : ChannelState, HoldsInstalledTool

    /**
     * Represents the state where tool configuration is pending.
     * @property channel The channel of the tool.
     * @property tool The currently installed tool instance.
     * @property changeOptions See [ChangeOptions].
     * @property terminator Handles the termination of a tool.
     * @property configurator Reconfigures the tool's configuration.
     */
    @Serializable
    data class ConfigurationPending(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        val terminator: ToolTerminator,
        val configurator: ToolReconfigurator,
    ) : ChannelState, Cancelable, HoldsInstalledTool

    /**
     * Marker with no members; of the states shown, only Uninstalled carries it.
     */
    interface Terminal

    @Serializable
    data class ResettingSettings(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
    ) : ChannelState, HoldsInstalledTool

    @Serializable
    data class Uninstalled(
        override val channel: Channel,
        override val tool: InstalledTool,
    ) : ChannelState, HoldsInstalledTool, Terminal {
        // Not a constructor parameter, so it stays out of equals, hashCode, toString and copy.
        override val changeOptions: ChangeOptions = ChangeOptions.noChanges
    }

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

  /**
   * The update to the target build failed.
   */
  @Serializable
  data class UpdateFailed(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val reason: FailedUpdate.Reason
  ) : HasTargetBuild, HoldsInstalledTool

  object Factory { }
}
