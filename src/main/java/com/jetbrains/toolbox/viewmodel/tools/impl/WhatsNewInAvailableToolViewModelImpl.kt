package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallFooterViewState
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Instances come only from create, which builds the combined state flow.
 */
class WhatsNewInAvailableToolViewModelImpl private constructor(
  private val distributionId: DistributionId,
  override val state: StateFlow<WhatsNewInAvailableToolUiState?>,
  private val availableToolBuild: StateFlow<AvailableToolBuild?>,
  private val toolStateManager: ToolStateManager,
  private val uiLicenseAgreementManager: UILicenseAgreementManager,
  private val snackbarManager: SnackbarManager,
  private val toolInstallationDialog: ToolInstallationDialog,
  private val i18n: StateFlow<I18n>,
  private val scope: CoroutineScope
) : WhatsNewInAvailableToolViewModel {

  companion object {
    suspend fun create(
      distributionId: DistributionId,
      toolStateManager: ToolStateManager,
      uiLicenseAgreementManager: UILicenseAgreementManager,
      snackbarManager: SnackbarManager,
      toolInstallationDialog: ToolInstallationDialog,
      i18nState: StateFlow<I18n>,
      scope: CoroutineScope
    ): WhatsNewInAvailableToolViewModelImpl {
      val availableToolBuild =
        toolStateManager.getAvailableToolBuild(distributionId.toolId, distributionId.versionName, distributionId.buildNumber)

      // The UI state is recomputed whenever the available build, the installed entry or the
      // language changes.
      val info =
        combineStates(availableToolBuild, toolStateManager.getInstalledTool(distributionId.toolId, distributionId.versionName, distributionId.buildNumber), i18nState) { a, b, c ->
          createState(distributionId, i18nState, a, b, c)
        }

      return WhatsNewInAvailableToolViewModelImpl(
        distributionId,
        info,
        availableToolBuild,
        toolStateManager,
        uiLicenseAgreementManager,
        snackbarManager,
        toolInstallationDialog,
        i18nState,
        scope
      )
    }

    private fun createState(
      distributionId: DistributionId,
      i18n: StateFlow<I18n>,
      toolBuild: AvailableToolBuild?,
      toolEntryState: Pair<ChannelId?, ToolDescription?>?,
      local: I18n
    ): WhatsNewInAvailableToolUiState? {
      // A null state means the build is not known to the tool state manager. There is then nothing
      // to show and no footer.
      if (toolBuild == null) {
        Logger.warn("Couldn't find available distribution($distributionId)")
        return null
      }

      val channelId = toolEntryState?.first
      val toolState = toolEntryState?.second?.state
      // With no installed entry or no state, the tool counts as not installed.
      val isInstalled = toolState?.isInstalled ?: false
      // The install footer is only shown while the tool is not installed
      val footerInfo = if (!isInstalled) {
        ToolInstallFooterViewState(
          local.tr("Install"),
          distributionId = distributionId,
          channelId = channelId,
          installProgress = toolState?.let {
            // Install progress exists only once the tool has a state. A progress bar is attached
            // only while it is Updating.
            InstallProgressViewState(
              title = it.displayNameStateFlow(local),
              actionProgress = (it as? ToolDescription.Companion.State.Updating)?.progressState?.let { ActionProgressViewModelImpl(it, i18n) })
          }
        )
      }
      else null

      return WhatsNewInAvailableToolUiState(
        toolName = toolBuild.displayName,
        distributionId = distributionId,
        channelId = channelId,
        whatsNew = toolBuild.whatsNew,
        footer = footerInfo
      )
    }
  }

  override fun install() {
    // The build is read once, when the click happens, so later changes to the flow do not affect
    // this install.
    val toolBuild = availableToolBuild.value
    scope.launch {
      try {
        if (toolBuild != null) {
          val canInstall = toolStateManager.canInstall(distributionId.toolId, distributionId.versionName, distributionId.buildNumber)
          // Installation goes ahead only if the dialog is confirmed and then the license is
          // accepted. Declining either step ends the call quietly.
          if (toolInstallationDialog.showDialog(canInstall)) {
            val allowedLicenses = uiLicenseAgreementManager.acceptLicenseAgreement(
              name = toolBuild.toolName,
              licenseAgreement = toolBuild.licenseAgreement
            )

            if (allowedLicenses) {
              toolStateManager.install(distributionId.toolId, distributionId.versionName, distributionId.buildNumber, false)
            }
          }
        }
      }
      catch (e: Throwable){
        // Only non-fatal environment errors become a snackbar. Anything else is rethrown into the
        // scope, and cancellation is among those because it is never an EnvironmentError.
        if (e is EnvironmentError && !e.isFatal) {
          notifyError(e)
        }
        else throw e
      }
    }
  }

  override fun cancelInstallation(channelId: ChannelId) {
    scope.launch {
      toolStateManager.cancelInstallOrUpdate(channelId)
    }
  }

  private fun notifyError(error: EnvironmentError) {
    scope.launch {
      // The message uses the language current when the error is reported.
      snackbarManager.showSnackbar(snackbarManager.inAppNotification(error.localized.localize(i18n.value)))
    }
  }
}
