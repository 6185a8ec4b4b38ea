/*
 * Backs the page for one installed tool. The companion factory builds the page state flow from
 * tool state, settings, enterprise settings, the environment descriptor and the advanced-directory
 * flag, then hands that flow to the constructor together with the managers that act on the tool.
 * Every handler and action reads or writes through those managers, keyed by the single ChannelId
 * built at creation. Nothing here assigns the state; it is only read, for links, the pending
 * update's build number and the tool title. Fire-and-forget actions launch on the shared scope,
 * while the suspending ones run inside that scope's context through withContext.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.toIDEDirectories
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so an instance only comes from create, which guarantees that state
 * is already filtered to non-null values and started in the given scope.
 */
class InstalledToolMetaViewModelImpl private constructor(
  private val channelId: ChannelId,
  override val state: StateFlow<InstalledToolMetaViewState>,
  private val toolStateManager: ToolStateManager,
  private val toolSettingsManager: ToolSettingsManager,
  private val environmentDescriptorManager: EnvironmentDescriptorManager,
  private val osIntegrationManager: OSIntegrationManager,
  private val urlHandler: UrlHandler,
  private val snackbarManager: SnackbarManager,
  private val toolInstallationDialog: ToolInstallationDialog,
  private val i18n: StateFlow<I18n>,
  private val coroutineScope: CoroutineScope
) : InstalledToolMetaViewModel {

  companion object {
    /**
     * The returned model's state stays collected in coroutineScope for as long as that scope
     * lives, so cancelling the scope stops state updates for this page.
     */
    suspend fun create(
      channelId: String,
      toolStateManager: ToolStateManager,
      toolSettingsManager: ToolSettingsManager,
      enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
      environmentDescriptorManager: EnvironmentDescriptorManager,
      osIntegrationManager: OSIntegrationManager,
      urlHandler: UrlHandler,
      snackbarManager: SnackbarManager,
      toolInstallationDialog: ToolInstallationDialog,
      advancedIDEDirectoryManagementEnabledFlow: StateFlow<Boolean>,
      i18n: StateFlow<I18n>,
      coroutineScope: CoroutineScope
    ): InstalledToolMetaViewModel {
      // The raw id is wrapped once here, and the same ChannelId value is then reused for every
      // manager call the model makes.
      val channelId = ChannelId(channelId)
      // The page waits until the tool is installed and has settings; until then the state holds
      // null and the model is not handed out.
      val state = createState(
        channelId,
        toolStateManager,
        toolSettingsManager,
        enterpriseToolboxSettingsProvider,
        i18n,
        environmentDescriptorManager,
        advancedIDEDirectoryManagementEnabledFlow
      ).filterNotNull().stateIn(coroutineScope)

      return InstalledToolMetaViewModelImpl(
        channelId = channelId,
        state = state,
        toolStateManager = toolStateManager,
        toolSettingsManager = toolSettingsManager,
        environmentDescriptorManager = environmentDescriptorManager,
        osIntegrationManager = osIntegrationManager,
        urlHandler = urlHandler,
        snackbarManager = snackbarManager,
        toolInstallationDialog = toolInstallationDialog,
        i18n = i18n,
        coroutineScope = coroutineScope
      )
    }

    /**
     * The coroutineScope block returns whatever createInstalledToolMetaState produces, and it does
     * not resume until every coroutine started inside it has finished.
     */
    private suspend fun createState(
      channelId: ChannelId,
      toolStateManager: ToolStateManager,
      toolSettingsManager: ToolSettingsManager,
      enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
      i18n: StateFlow<I18n>,
      environmentDescriptorManager: EnvironmentDescriptorManager,
      advancedIDEDirectoryManagementEnabledFlow: StateFlow<Boolean>,
    ) =
      coroutineScope {
        createInstalledToolMetaState(
          i18n,
          advancedIDEDirectoryManagementEnabledFlow,
          toolStateManager,
          channelId,
          toolSettingsManager,
          enterpriseToolboxSettingsProvider,
          environmentDescriptorManager
        )
      }
  }

  /**
   * Each setting handler follows this pattern: it launches the write and returns at once, without
   * waiting for or reporting completion to the caller.
   */
  override fun onInstallUpdatesAutomatically(value: Boolean) {
    coroutineScope.launch { toolSettingsManager.setAutoUpdate(channelId, value) }
  }

  override fun onSelectedUpdateToOption(value: Int) {
    coroutineScope.launch { toolSettingsManager.setUpdateToOption(channelId, value) }
  }

  override fun onCustomNameChanged(value: String?) {
    coroutineScope.launch { toolSettingsManager.setCustomName(channelId, value) }
  }

  override fun onRunAsAdministratorValueChanged(value: Boolean) {
    coroutineScope.launch { toolSettingsManager.setRunAsAdministrator(channelId, value) }
  }

  override fun onRunInSplitModeValueChanged(value: Boolean) {
    coroutineScope.launch { toolSettingsManager.setRunInSplitMode(channelId, value) }
  }

  override fun onShellScriptNameChanged(value: String) {
    coroutineScope.launch { toolSettingsManager.setShellLauncherName(channelId, value) }
  }

  override fun onDataLocationChanged(value: InstalledToolSettingsViewState.IntelliJSettings) {
    // Only ideDirectories is replaced, derived from the chosen data location, so the saved
    // directories follow the new location while every other field is copied unchanged.
    onIntellijSettingsChanged(value.copy(ideDirectories = value.dataLocation.toIDEDirectories()))
  }

  override fun onIntellijSettingsChanged(value: InstalledToolSettingsViewState.IntelliJSettings) {
    coroutineScope.launch {
      // Only these three fields of the view state are persisted by this call; other fields of
      // IntelliJSettings are not passed on.
      toolSettingsManager.setIntelliJSettings(
        channelId,
        value.useDefaultVmOptions,
        value.xmx,
        value.ideDirectories
      )
    }
  }

  override fun onKeepUsingVersionToggle(value: Boolean) {
    coroutineScope.launch { toolSettingsManager.setKeepUsingVersionToggle(channelId, value) }
  }

  override suspend fun openVmOptions() {
    // Running in the model's scope context ties the edit to that scope's dispatcher and job, while
    // the caller still waits for the result.
    withContext(coroutineScope.coroutineContext) {
      try {
        toolSettingsManager.editVmOptions(channelId)
      }
      catch (t: Throwable) {
        // A non-fatal VMOptionsError becomes a snackbar message; a fatal throwable, or any other
        // error type, is rethrown to the caller.
        if (!t.isFatal && t is ToolSettingsManager.Companion.VMOptionsError) {
          when (t) {
            is ToolSettingsManager.Companion.VMOptionsError.VMOptionsFileNotFound -> {
              // The snackbar names the expected file path, which comes from the error itself.
              snackbarManager.showSnackbar(
                snackbarManager.inAppNotification(
                  message = i18n.value.tr(
                    "File {{path}} doesn't exist",
                    "path" to t.path.toString()
                  )
                )
              )
            }

            is ToolSettingsManager.Companion.VMOptionsError.VMOptionsMissing -> {
              snackbarManager.showSnackbar(
                snackbarManager.inAppNotification(
                  message = i18n.value.tr("VMOptions file not found")
                )
              )
            }
          }
        }
        else {
          throw t
        }
      }
    }
  }

  override fun openAbout() = openLink("homepage")

  override fun openReleaseNotes() = openLink("whatsnew")

  /** The links come from the tool's feed entry; a tool without a link of this type opens nothing. */
  private fun openLink(type: String) {
    // The first link whose type matches wins. For example, openAbout searches for "homepage"; if
    // about is null or no link has that type, no URL is opened.
    state.value.about?.links?.firstOrNull { it.type == type }?.let { urlHandler.openUrl(it.url) }
  }

  override fun resetAllSettings() {
    coroutineScope.launch {
      toolSettingsManager.resetSettings(channelId)
    }
  }

  override fun update() {
    coroutineScope.launch {
      // The dialog receives the result of canUpdate, and the update starts only when the dialog
      // returns true, so a declined or refused dialog leaves the tool untouched.
      if (toolInstallationDialog.showDialog(toolStateManager.canUpdate(channelId))) {
        toolStateManager.update(channelId)
      }
    }
  }

  override fun cancelUpdate() {
    coroutineScope.launch {
      toolStateManager.cancelInstallOrUpdate(channelId)
    }
  }

  override fun skipUpdate() {
    // The build number comes from the pending update shown in the footer. If the footer,
    // whatsNewInTool, update or distributionId is missing, the method returns without launching
    // anything.
    val buildNumber = state.value?.footer?.whatsNewInTool?.update?.distributionId?.buildNumber ?: return

    coroutineScope.launch {
      toolStateManager.skipUpdate(channelId, buildNumber.value)
    }
  }

  /**
   * Unlike most actions, this one is awaited by the caller and does not switch to the model's
   * scope context.
   */
  override suspend fun canUninstall(): UninstallResult {
    return toolStateManager.canUninstall(channelId)
  }

  override fun uninstall() {
    coroutineScope.launch {
      toolStateManager.uninstall(channelId)
    }
  }

  /**
   * The allowLogCollection value from the environment descriptor gates both log-related methods
   * below.
   */
  private suspend fun isLogCollectionAllowed() =
    environmentDescriptorManager.withEnvironmentDescriptor { it.tools.allowLogCollection }

  override suspend fun logFileExists() = withContext(coroutineScope.coroutineContext) {
    // When log collection is not allowed, the method answers false without asking
    // toolSettingsManager whether logs exist.
    if (!isLogCollectionAllowed()) return@withContext false
    toolSettingsManager.logsExist(channelId)
  }

  override suspend fun showLogFiles() {
    withContext(coroutineScope.coroutineContext) {
      if (!isLogCollectionAllowed()) return@withContext
      // A null result means no logs were found, in which case the user sees a snackbar naming the
      // tool's title instead of an opened folder.
      val logs = toolSettingsManager.getLogs(channelId)
      if (logs != null) {
        osIntegrationManager.openPath(logs)
      }
      else {
        state.value?.let {
          snackbarManager.showSnackbar(snackbarManager.toolLogsNotFound(it.title))
        }
      }
    }
  }
}
