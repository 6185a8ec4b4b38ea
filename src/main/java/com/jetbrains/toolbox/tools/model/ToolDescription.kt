/*
 * Holds a snapshot of one tool: its identity, version, install state, update and downgrade
 * choices, enterprise notice and licensing. State is a sealed set of lifecycle phases, each with a
 * display title, an installed flag and a cancel flag; withCancellable rebuilds the same phase with
 * only the cancel flag changed. ChangeOptionsDescription groups the candidate builds with a status
 * that decides whether a change can be applied. Display names prefer a custom name from the given
 * settings over the tool's own name.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.HasCustomName
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import okio.Path

data class ToolDescription(
  val toolId: ApplicationType,
  val toolName: String,
  val versionName: String,
  val buildNumber: BuildNumber,
  val isInstalled: Boolean,
  val state: State,
  val counterpartStatus: LocalCounterpartStatus,
  val executable: Path?,
  val arguments: List<String>?,
  val changeOptions: ChangeOptionsDescription,
  val icon: ImageId?,
  val runAsMode: RunAsMode?,
  val supportsRemoteDevelopment: Boolean?,
  val isEnterpriseConfigurationApplied: Boolean,
  val enterprise: Enterprise?,
  val reSharper: ReSharper?,
  val childTools: List<ChildTool>?,
  val whatsNewAvailable: Boolean,
  val otherVersionsAreAvailable: Boolean,
  val additionalLinks: List<ProductOverviewAdditionalLink>,
  val releaseDate: LocalDateTime?,
  val licenseInfo: LicenseInfo?,
  val vendor: String?,
  val isUnmanaged: Boolean,
) {

  companion object {
    data class ChangeOptionsDescription(
      val update: AvailableToolBuild?,
      val skippedUpdate: AvailableToolBuild?,
      val downgrade: AvailableToolBuild?,
      val status: ChangeOptions.Status,
      val failedUpdate: FailedUpdate?,
    ) {
      /**
       * Computed once per instance from status: true only for Ok or Postponed, false for every
       * other status. It is declared in the class body, not the constructor, so equals and
       * hashCode ignore it, and copy recomputes it.
       */
      val isReadyToApply = status == ChangeOptions.Status.Ok || status == ChangeOptions.Status.Postponed

      object Factory
    }

    /**
     * Only Missing sets isMissing, so callers can test for a missing counterpart without matching
     * the enum value.
     */
    enum class LocalCounterpartStatus(val isMissing: Boolean) {
      NotNeeded(false),
      Missing(true),
      Installed(false),
    }

    data class Enterprise(val notification: Notification?) {

      data class Notification(
        val isExpired: Boolean,
        val deadline: Instant,
        val description: String,
      )
    }

    data object ReSharper

    sealed interface State {

      val title: LocalizableString

      val isInstalled: Boolean

      val isCancelable: Boolean

      /**
       * By default a tool can be launched exactly when it is installed; Updating is the only phase
       * here that overrides this.
       */
      fun isLaunchable() = isInstalled

      fun isIdle() = this is Idle

      fun isUpdatePending() = this is UpdatePending

      fun isUpdating() = this is Updating

      fun isUninstalling() = this is Uninstalling

      fun isTerminal() = this is Terminal

      /**
       * True for any Updating phase that carries a configurator flow, even while that flow
       * currently holds null.
       */
      fun isApplyingConfigurator() = this is Updating && this.configurator != null

      /**
       * The when covers every sealed subtype with no else branch, so a new State subtype will not
       * compile until it gets a branch here. Each branch uses its data class copy, which keeps
       * title, reason and other fields and replaces only isCancelable.
       */
      fun withCancellable(value: Boolean): State = when (this) {
        is Idle -> copy(isCancelable = value)
        is Refreshing -> copy(isCancelable = value)
        is Updating -> copy(isCancelable = value)
        is UpdatePending -> copy(isCancelable = value)
        is Terminal -> copy(isCancelable = value)
        is Uninstalling -> copy(isCancelable = value)
        is ConfigurationPending -> copy(isCancelable = value)
      }

      data class Idle(
        override val title: LocalizableString,
        override val isInstalled: Boolean,
        override val isCancelable: Boolean,
      ) : State

      data class UpdatePending(
        override val title: LocalizableString,
        override val isInstalled: Boolean,
        override val isCancelable: Boolean,
        val reason: LocalizableString,
      ) : State

      data class Updating(
        override val title: LocalizableString,
        override val isInstalled: Boolean,
        override val isCancelable: Boolean,
        private val isLaunchable: Boolean,
        val configurator: StateFlow<LocalizableString?>?,
        val progressState: Progress?,
      ) : State {

        /**
         * Returns the flag passed in rather than isInstalled, so an installed tool can report
         * itself as not launchable while it updates.
         */
        override fun isLaunchable(): Boolean = isLaunchable
      }

      data class ConfigurationPending(
        override val title: LocalizableString,
        override val isInstalled: Boolean,
        override val isCancelable: Boolean,
      ) : State

      data class Uninstalling(
        override val title: LocalizableString,
        override val isInstalled: Boolean,
        override val isCancelable: Boolean,
      ) : State

      data class Refreshing(
        override val title: LocalizableString,
        override val isInstalled: Boolean,
        override val isCancelable: Boolean,
      ) : State

      data class Terminal(
        override val title: LocalizableString,
        override val isInstalled: Boolean,
        override val isCancelable: Boolean,
        val reason: LocalizableString?,
      ) : State

      object Factory
    }
  }

  /**
   * A non-null custom name replaces the whole result, version included. Without one, a toolName of
   * "Tool" and a versionName of "2.1" give "Tool 2.1".
   */
  fun toolNameWithVersion(toolSettings: HasCustomName) = toolSettings.customName ?: "$toolName $versionName"

  /**
   * The same precedence as above, but with no version appended when the tool's own name is used.
   */
  fun toolNameWithoutVersion(toolSettings: HasCustomName) = toolSettings.customName ?: toolName

  object Factory
}
