/*
 * Holds the immutable view state that describes one installed tool row: its identity, version,
 * capability flags, update entries, description content and child tools. Callers fill the flags
 * and items directly; the only derived values are the accessible label, the readiness flag and
 * tooltip of an update entry, and the failure tooltip. UpdateItem.from turns an available build, a
 * change status and an optional failed update into an update entry. A Dynamic failure tooltip is
 * resolved only when the caller supplies the current time, so its countdown stays current without
 * rebuilding the state.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trll
import com.jetbrains.toolbox.i18n.trn
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.interop.RunAsMode.RunAsAdministrator
import com.jetbrains.toolbox.interop.RunAsMode.RunAsUser
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import okio.Path
import kotlin.time.Duration

data class InstalledToolViewState(
  val toolId: ApplicationType,
  val channelId: ChannelId,
  val name: String,
  val version: String,
  val build: BuildNumber,
  val vendor: String?,
  val icon: Image?,
  val canBeUpdated: Boolean,
  val canUpdateBeSkipped: Boolean,
  val updateItem: UpdateItem?,
  val skippedUpdateItem: UpdateItem?,
  val downgradeItem: UpdateItem?,
  val description: ToolDescriptionViewState,
  val isIdle: Boolean,
  val isInstalled: Boolean,
  val isEnabled: Boolean,
  val hasWhatsNew: Boolean,
  val hasSetupWizard: Boolean,
  val toolStatus: ToolStatus,
  val isRunning: Boolean,
  val isUnmanaged: Boolean,
  val runAsModes: RunAsModes,
  val runInSplitMode: Boolean?,
  val childTools: List<ChildTool>,
  val otherVersionsAreAvailable: Boolean,
  val isUninstallationAllowed: Boolean,
  val settingsAvailable: Boolean,
  val canRun: Boolean,
  val licenseInfo: LicenseInfo?,
  val needsEnterpriseConfiguration: Boolean,
  val isBeingConfiguredByEnterprise: Boolean,
) {
  /**
   * Branches are checked in order, so an entry with both an update and a vendor gets the fullest
   * sentence. For example, with updateItem set and vendor null, the second branch yields "name
   * version: update is available". The version always passes through accessibleVersion before it
   * is inserted.
   */
  val accessibleContent: LocalizableString
    get() = when {
      updateItem != null && vendor != null ->
        trl(
          "{{toolName}} {{version}} by {{vendorName}}: update is available",
          "toolName" to name,
          "vendorName" to vendor,
          "version" to version.accessibleVersion()
        )

      updateItem != null ->
        trl(
          "{{toolName}} {{version}}: update is available",
          "toolName" to name,
          "version" to version.accessibleVersion()
        )

      vendor != null ->
        trl(
          "{{toolName}} {{version}} by {{vendorName}}",
          "toolName" to name,
          "vendorName" to vendor,
          "version" to version.accessibleVersion()
        )

      else ->
        notr(name + " " + version.accessibleVersion())
    }

  /**
   * default is the mode used for a normal launch; fromMenu is the alternative mode, and it is null
   * only for UserOnly, where no alternative exists.
   */
  enum class RunAsModes(
    val default: RunAsMode,
    val fromMenu: RunAsMode?
  ) {
    UserOnly(RunAsUser, null),
    UserByDefault(RunAsUser, RunAsAdministrator),
    AdminByDefault(RunAsAdministrator, RunAsUser),
  }

  /**
   * childToolId is private but sits in the primary constructor, so it still takes part in equals,
   * hashCode and copy, and two children that differ only by it are unequal.
   */
  data class ChildTool(
    private val childToolId: Any,
    val title: String,
    val icon: Image?,
    val isEnabled: Boolean,
    val executable: Path,
    val arguments: List<String>,
    val runAsMode: RunAsMode
  )

  data class UpdateItem(
    val displayName: String,
    val releaseDate: LocalDateTime?,
    val whatsNew: WhatsNew?,
    val distributionId: DistributionId,
    val status: ChangeOptions.Status,
    val failureReasonTooltip: FailureReasonTooltip?,
  ) {
    /**
     * Computed once at construction; a status of Ok or Postponed gives true,
     * DirectoryIsNotWritable gives false.
     */
    val isReadyToApply: Boolean =
      status == ChangeOptions.Status.Ok || status == ChangeOptions.Status.Postponed

    val buttonTooltip: LocalizableString
      get() =
        when (status) {
          ChangeOptions.Status.Ok, ChangeOptions.Status.Postponed ->
            notr(displayName)

          ChangeOptions.Status.DirectoryIsNotWritable ->
            trl("The installation path is not writable. Check the tool settings for details.")
        }

    companion object {
      /**
       * Static carries a finished message, while Dynamic must be called with the current instant
       * each time the tooltip is shown.
       */
      sealed interface FailureReasonTooltip {
        data class Static(val message: LocalizableString) : FailureReasonTooltip
        data class Dynamic(val getMessage: (now: Instant) -> LocalizableString) : FailureReasonTooltip
      }

      private fun failureReasonTooltip(failedUpdate: FailedUpdate): FailureReasonTooltip {
        // Positional destructuring depends on the declaration order of FailedUpdate's properties;
        // the first component is ignored.
        val (_, remindAt, reason) = failedUpdate
        // A Cancelled reason always gets a static message, even when remindAt is set; only a
        // Failed reason with a remindAt gets a countdown.
        return when (reason) {
          is FailedUpdate.Reason.Cancelled ->
            FailureReasonTooltip.Static(trl("The autoupdate has been canceled."))

          is FailedUpdate.Reason.Failed ->
            if (remindAt == null) {
              FailureReasonTooltip.Static(
                trll(
                  "Autoupdate failed. {{A short sentence explaining the reason}}.",
                  "A short sentence explaining the reason" to reason.explanation,
                )
              )
            } else {
              // The countdown depends on the current time, so the message is built on demand
              FailureReasonTooltip.Dynamic(
                getMessage = { now ->
                  val minutesLeft = minutesRemaining(remindAt, now)
                  trll(
                    "Autoupdate failed. {{shortReasonText}}. {{countDownText}}…",
                    "shortReasonText" to reason.explanation,
                    "countDownText" to trn(
                      "Retrying in {{count}} minute",
                      "Retrying in {{count}} minutes",
                      minutesLeft.toInt(),
                      "count" to minutesLeft.toString(),
                    )
                  )
                },
              )
            }
        }
      }

      /**
       * Past instants are clamped to zero, and partial minutes are dropped. For example, a
       * reminder 90 seconds away gives 1, and a reminder already passed gives 0.
       */
      private fun minutesRemaining(shouldPostponeUntil: Instant, now: Instant) =
        (shouldPostponeUntil - now).coerceAtLeast(Duration.ZERO).inWholeMinutes

      /**
       * A null failedUpdate leaves failureReasonTooltip null. The distribution id combines the
       * build's tool id, version name and build number.
       */
      fun from(
        toolBuild: AvailableToolBuild,
        status: ChangeOptions.Status,
        failedUpdate: FailedUpdate?
      ): UpdateItem =
        UpdateItem(
          displayName = toolBuild.displayName,
          releaseDate = toolBuild.released,
          whatsNew = toolBuild.whatsNew,
          distributionId = DistributionId(toolBuild.toolId, toolBuild.versionName, toolBuild.buildNumber),
          status = status,
          failureReasonTooltip = failedUpdate?.let(::failureReasonTooltip),
        )

      /**
       * Returns null when the description offers no update, and it never attaches a failure
       * tooltip because it always passes null for failedUpdate.
       */
      fun from(toolDescription: ToolDescription): UpdateItem? {
        val update = toolDescription.changeOptions.update
        return update?.let { from(update, toolDescription.changeOptions.status, null) }
      }
    }
  }

  data class WhatsNewInToolViewState(
    val toolId: ApplicationType,
    val toolName: String,
    val channelId: ChannelId,
    val version: String,
    val build: BuildNumber,
    val update: UpdateItem?
  )

  data class Notice(val level: Level, val message: String, val tooltip: String) {
    enum class Level {
      Warning, Error
    }
  }

  data class ToolDescriptionViewState(
    val mode: ContentMode,
    val tooltipText: String,
    val version: String,
    val notice: Notice?,
    val whatsNew: WhatsNewInToolViewState?,
    val localCounterpartStatus: LocalCounterpartStatus,
  ) {
    sealed class ContentMode {
      data object NoContent : ContentMode()
      data class PendingStatus(val status: String) : ContentMode()
      data class PendingUpdateTooltip(
        val text: String,
        val accessibilityText: String,
      ) : ContentMode()

      data class ActiveStatus(val state: ToolActiveStatusRowViewState) : ContentMode()
      data class DelayedActiveStatus(val state: ToolActiveStatusRowViewState) : ContentMode()
    }
  }

  /**
   * title is a StateFlow, so the row text can change while this state object stays the same.
   */
  data class ToolActiveStatusRowViewState(
    val title: StateFlow<String>,
    val isCancellable: Boolean,
    val progress: ActionProgressViewModel?
  )

  /**
   * isMissing is true only for Missing; NotNeeded and Installed both report false.
   */
  enum class LocalCounterpartStatus(val isMissing: Boolean) {
    NotNeeded(false),
    Missing(true),
    Installed(false),
  }
}
