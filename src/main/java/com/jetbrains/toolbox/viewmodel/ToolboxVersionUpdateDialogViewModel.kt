/*
 * Drives the content of the dialog asking the user to update the Toolbox App, built from the
 * dialog the provider demands, the Toolbox channel state and the current translations. The first
 * coroutine rebuilds the state whenever any of these change, unless a postponement is pending. The
 * second re-shows a RestrictedVersion dialog when its deadline arrives. remindLater hides the
 * state and starts postponeDialogJob, which restores it after at most a day, and any new dialog
 * value from the provider cancels that job.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialog
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialog.RestrictedVersion
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialog.UnsupportedVersion
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class ToolboxVersionUpdateDialogViewModel(
  private val toolManager: ToolManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val toolboxVersionUpdateDialogProvider: ToolboxVersionUpdateDialogProvider,
  private val i18n: StateFlow<I18n>,
  private val clock: Clock,
  private val coroutineScope: CoroutineScope,
) {
  /**
   * Null means no dialog is shown; consumers observe it through state.
   */
  private val _state = MutableStateFlow<ToolboxVersionUpdateDialogState?>(null)
  val state = _state.asStateFlow()

  /**
   * Non-null while a postponement is pending; the combine block checks it so that channel or
   * language changes keep the dialog hidden.
   */
  private var postponeDialogJob: Job? = null

  init {
    coroutineScope.launch {
      toolboxVersionUpdateDialogProvider.dialog
        .onEach {
          // A new dialog value ends any postponement, so the new dialog can appear at once.
          postponeDialogJob?.cancel()
          postponeDialogJob = null
        }
        .flatMapLatest { dialog ->
          if (dialog != null) {
            // flatMapLatest drops the previous combine whenever the dialog changes, so only the
            // latest dialog produces states.
            getToolboxChannelState(toolManager)
              .combine(i18n) { channelState, i18n ->
                if (postponeDialogJob == null) {
                  createState(channelState, dialog, i18n)
                }
                else {
                  null
                }
              }
          }
          else {
            flowOf(null)
          }
        }
        .collect(_state)
    }

    // if the user was postponing the dialog and the deadline was exceeded, return the dialog
    coroutineScope.launch {
      toolboxVersionUpdateDialogProvider.dialog.collectLatest { dialog ->
        when (dialog) {
          is ToolboxVersionUpdateDialog.RestrictedVersion -> {
            // Only a future deadline needs a wait; collectLatest cancels the wait if the dialog
            // changes first.
            if (clock.now() < dialog.deadline) {
              val timeUntilDeadline = dialog.deadline - clock.now()
              delay(timeUntilDeadline)
              // Set directly, bypassing the postponement check, so a hidden dialog returns at the
              // deadline, where createState no longer offers postponing.
              _state.value = createState(getToolboxChannelState(toolManager).value, dialog, i18n.value)
            }
          }
          else -> {}
        }
      }
    }
  }

  fun update() {
    // The no-update variant of the state has hasUpdateAction false, so the call is ignored there.
    if (_state.value?.hasUpdateAction == true) {
      toolManager.update(WellKnownChannelId.Toolbox)
    }
  }

  fun remindLater() {
    val dialog = toolboxVersionUpdateDialogProvider.dialog.value
    // Postponing applies only to a restricted version before its deadline, and a second call while
    // a job is pending does nothing.
    if (dialog is RestrictedVersion && clock.now() < dialog.deadline && postponeDialogJob == null) {
      _state.value = null
      postponeDialogJob = coroutineScope.launch {
        // For example, with 10 hours left before the deadline the wait is 10 hours instead of one
        // day.
        val duration =
          // don't postpone the dialog beyond the deadline
          if (clock.now() + postponePeriod > dialog.deadline) dialog.deadline - clock.now() else postponePeriod
        delay(duration)
        _state.value = createState(getToolboxChannelState(toolManager).value, dialog, i18n.value)
        // Cleared after the state is restored so later combine emissions produce states again.
        postponeDialogJob = null
      }
    }
  }

  private fun createState(
    channelState: ChannelState,
    dialog: ToolboxVersionUpdateDialog,
    i18n: I18n,
  ): ToolboxVersionUpdateDialogState {
    val currentBuildVersion = Build.buildNumber.toString()
    // Null when the channel offers no update build, which selects the message without an update
    // action below.
    val latestBuildVersion = channelState.changeOptions.update?.build?.build?.id?.toString()
    // Falls back to an empty name when there is no enterprise or machine config.
    val companyName = enterpriseConfigManager.config.value?.machineConfig?.companyName
                      ?: ""

    if (latestBuildVersion == null) {
      // No new version is available.
      return ToolboxVersionUpdateDialogState(
        title = i18n.tr("Update required"),
        text = i18n.tr(
          "Your Toolbox App version {{currentVersion}} is outdated based on {{companyName}} requirements. No other updates are available. Contact your administrator for further assistance.",
          "currentVersion" to currentBuildVersion,
          "companyName" to companyName
        ),
        notice = null,
        actionsEnabled = false,
        hasUpdateAction = false,
        hasPostponeAction = false
      )
    }

    val message = i18n.tr(
      "Your Toolbox App version {{currentVersion}} is outdated based on {{companyName}} requirements. Update to version {{latestVersion}} to continue working.",
      "currentVersion" to currentBuildVersion,
      "companyName" to companyName,
      "latestVersion" to latestBuildVersion
    )
    // Actions are disabled whenever the Toolbox channel is in any state other than Idle.
    val updateActionEnabled = channelState is ChannelState.Idle
    return when (dialog) {
      is UnsupportedVersion -> {
        ToolboxVersionUpdateDialogState(
          title = i18n.tr("Update required"),
          text = message,
          notice = null,
          actionsEnabled = updateActionEnabled,
          hasUpdateAction = true,
          hasPostponeAction = false
        )
      }
      is RestrictedVersion -> {
        // The deadline decides both the dated title and whether postponing is offered.
        val canBePostponed = clock.now() < dialog.deadline
        ToolboxVersionUpdateDialogState(
          title = if (canBePostponed) {
            i18n.tr(
              "Update required by {{date}}",
              "date" to i18n.trd(dialog.deadline.toLocalDateTime(TimeZone.currentSystemDefault()))
            )
          }
          else {
            i18n.tr("Update required")
          },
          text = message,
          notice = dialog.message,
          actionsEnabled = updateActionEnabled,
          hasUpdateAction = true,
          hasPostponeAction = canBePostponed
        )
      }
    }
  }

  private fun getToolboxChannelState(toolManager: ToolManager): StateFlow<ChannelState> {
    // The !! throws if the channel map has no Toolbox entry.
    return toolManager.channelState[WellKnownChannelId.Toolbox]!!
  }

  companion object {
    /**
     * Longest single postponement; remindLater shortens it to the time left before the deadline.
     */
    private val postponePeriod = 1.days
  }
}
