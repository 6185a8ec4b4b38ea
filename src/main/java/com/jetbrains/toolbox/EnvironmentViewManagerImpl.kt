/*
 * Turns the live connection to one dev environment into UI view models for its tool list, tool
 * detail pages, leftover IDE directories, settings and self-update screen. Every view is derived
 * from the environment's rawInterfaces flow. Each new non-null value builds fresh models from the
 * services it exposes. A null value yields an Error, a null model, or, for the tool list, the last
 * model built. Flows made with stateIn start on their first collector and stay active in the scope
 * they were shared in, and each get* call builds and shares a separate flow.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.EmptyLaunchRestrictionManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.licensing.ToolId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.remote.RemoteLeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.remote.RemoteSelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.remote.RemoteAboutEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.settings.remote.RemoteAdvancedSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.remote.RemoteProxySettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.remote.RemoteSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.remote.RemoteToolsSettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.AvailableToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstalledToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolsListViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInInstalledToolViewModelImpl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock

/**
 * [EnvironmentViewManager] for a single dev environment. View models are built from the
 * environment's raw interfaces and rebuilt whenever those change.
 */
class EnvironmentViewManagerImpl(
  private val devEnvironmentId: DevEnvironmentId,
  private val environment: DevEnvironment,
  private val snackbarManager: SnackbarManager,
  private val uiLicenseAgreementManager: UILicenseAgreementManager,
  private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
  private val osIntegrationManager: OSIntegrationManager,
  private val urlHandler: UrlHandler,
  private val settingsManager: SettingsManager,
  private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
  private val toolInstallationDialog: ToolInstallationDialog,
  private val applicationsRefresher: ApplicationsRefresher,
  private val i18nState: StateFlow<I18n>,
  private val uiGlobalState: UIGlobalState,
  private val licenseInfoProvider: LicenseInfoProvider,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val clock: Clock,
) : EnvironmentViewManager {
  /**
   * Upstream for every view below; each builder treats a null value as the environment's
   * interfaces being unavailable.
   */
  private val rawInterfaces = environment.rawInterfaces
  /**
   * The view models are given this scope as their own coroutine scope, and the tool list flow is
   * shared in it; the per-view flows are shared in the caller's publish scope instead.
   */
  private val environmentScope = environment.environmentScope

  /**
   * Keeps the last built list of tools, so it can still be shown while the raw
   * interfaces of the environment are unavailable.
   */
  private var lastKnownToolsViewModel: ToolsListViewModel? = null

  /**
   * mapLatest cancels a build still in progress when a newer rawInterfaces value arrives, so only
   * the model for the latest interfaces is emitted and stored. The flow is shared Lazily in
   * environmentScope with null as its initial value, so collectors see null until the first
   * upstream value is mapped.
   */
  private val toolListStateFlow: StateFlow<ToolsListViewModel?> = rawInterfaces.mapLatest { rawInterfaces ->
    if (rawInterfaces == null) {
      // No interfaces means the last model is emitted again; it is still null if no model has been
      // built yet, for example when the first upstream value is null.
      lastKnownToolsViewModel
    } else {
      // The tool list's managers are bound to the connection's own scope, unlike the per-view
      // builders below, which pass the caller's publish scope.
      val coroutineScope = rawInterfaces.connectionScope
      // The last two arguments seed the new model with the previous model's installed and
      // available values. After a reconnect the list starts from what was last shown rather than
      // StillLoading; on the very first build both fall back to StillLoading.
      ToolsListViewModelImpl(
        isRemote = true,
        rawInterfaces.getToolStateManager(coroutineScope),
        enterpriseConfigManager.isConnected,
        rawInterfaces.getToolSettingsManager(coroutineScope),
        environment.toolProcessManager,
        rawInterfaces.toolLaunchManager,
        applicationsRefresher,
        osIntegrationManager,
        snackbarManager,
        settingsManager,
        rawInterfaces.getEnvironmentDescriptorManager(coroutineScope),
        uiLicenseAgreementManager,
        EmptyLaunchRestrictionManager(),
        toolInstallationDialog,
        licenseInfoProvider,
        null,
        clock = clock,
        i18n = i18nState,
        coroutineScope = environmentScope,
        lastKnownToolsViewModel?.installed?.value ?: DisplayedInstalledTools.StillLoading,
        lastKnownToolsViewModel?.available?.value ?: DisplayedAvailable.StillLoading,
      ).also {
        // Recorded as part of the build, so a later null value or rebuild can reuse this model and
        // its values.
        lastKnownToolsViewModel = it
      }
    }
  }.stateIn(environmentScope, SharingStarted.Lazily, null)

  /**
   * Returns the same shared flow on every access, unlike the get* methods, which build a new flow
   * per call.
   */
  override val toolsListViewModel: StateFlow<ToolsListViewModel?> get() = toolListStateFlow

  override fun getAvailableToolMetaView(
    toolId: ApplicationType,
    toolName: String,
    publishCoroutineScope: CoroutineScope
  ): StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>> {
    // Emits Loading until the first upstream value is mapped, then Error or Success. Each new
    // non-null interfaces value builds a fresh view model, and mapLatest drops a build that a
    // newer value supersedes. The flow is shared Lazily in the caller's publishCoroutineScope.
    return rawInterfaces.mapLatest { rawInterfaces ->
      if (rawInterfaces == null) {
        // The lambda parameter shadows the field; null here is reported as an Error carrying the
        // message "missing".
        return@mapLatest EnvironmentViewManager.ModelState.Error(message = "missing")
      }
      // The tool state manager is requested with the caller's publish scope, while the view model
      // itself is given environmentScope.
      EnvironmentViewManager.ModelState.Success(
        AvailableToolMetaViewModelImpl.create(
          toolId.value,
          toolName,
          rawInterfaces.getToolStateManager(publishCoroutineScope),
          uiLicenseAgreementManager,
          snackbarManager,
          toolInstallationDialog,
          i18nState,
          environmentScope
        )
      )
    }.stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)
  }

  override fun getAvailableVersionView(
    toolId: ApplicationType,
    toolName: String,
    publishCoroutineScope: CoroutineScope
  ): StateFlow<EnvironmentViewManager.ModelState<ToolVersionsViewModel>> {
    // Same Loading, Error, Success pattern as getAvailableToolMetaView, except that toolId is
    // wrapped in ToolId rather than passed as its value.
    return rawInterfaces.mapLatest { rawInterfaces ->
      if (rawInterfaces == null) {
        return@mapLatest EnvironmentViewManager.ModelState.Error(message = "missing")
      }

      EnvironmentViewManager.ModelState.Success(
        ToolVersionsViewModelImpl.create(
          ToolId(toolId),
          toolName,
          rawInterfaces.getToolStateManager(publishCoroutineScope),
          uiLicenseAgreementManager,
          snackbarManager,
          toolInstallationDialog,
          i18nState,
          environmentScope
        )
      )
    }.stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)
  }

  override fun getInstalledToolsMetaView(
    data: InstalledToolData,
    publishCoroutineScope: CoroutineScope
  ): StateFlow<EnvironmentViewManager.ModelState<InstalledToolMetaViewModel>> {
    // Same Loading, Error, Success pattern; the model is keyed by the channel id taken from data.
    return rawInterfaces.mapLatest { rawInterfaces ->
      if (rawInterfaces == null) {
        return@mapLatest EnvironmentViewManager.ModelState.Error(message = "missing")
      }

      // Besides the tool state, tool settings and descriptor managers, all bound to the publish
      // scope, the model receives a derived flow holding only the
      // advancedIDEDirectoryManagementEnabled flag from the internal settings.
      EnvironmentViewManager.ModelState.Success(
        InstalledToolMetaViewModelImpl.create(
          data.channelId.value,
          rawInterfaces.getToolStateManager(publishCoroutineScope),
          rawInterfaces.getToolSettingsManager(publishCoroutineScope),
          enterpriseToolboxSettingsProvider,
          rawInterfaces.getEnvironmentDescriptorManager(publishCoroutineScope),
          osIntegrationManager,
          urlHandler,
          snackbarManager,
          toolInstallationDialog,
          settingsManager.settings.mapState { it.internal.advancedIDEDirectoryManagementEnabled },
          i18nState,
          environmentScope
        )
      )
    }.stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)
  }

  override fun getWhatsNewInInstalledToolViewModel(
    channelId: ChannelId,
    displayForUpdate: Boolean,
    publishCoroutineScope: CoroutineScope
  ): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInInstalledToolViewModel>> {
    // Same Loading, Error, Success pattern; channelId and displayForUpdate are passed to the model
    // unchanged.
    return rawInterfaces.mapLatest { rawInterfaces ->
      if (rawInterfaces == null) {
        return@mapLatest EnvironmentViewManager.ModelState.Error(message = "missing")
      }

      EnvironmentViewManager.ModelState.Success(
        WhatsNewInInstalledToolViewModelImpl.create(
          channelId,
          displayForUpdate,
          rawInterfaces.getToolStateManager(publishCoroutineScope),
          rawInterfaces.getToolSettingsManager(publishCoroutineScope),
          toolInstallationDialog,
          i18nState,
          environmentScope
        )
      )
    }.stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)
  }

  override fun getWhatsNewInAvailableToolViewModel(
    distributionId: DistributionId,
    toolName: String,
    publishCoroutineScope: CoroutineScope
  ): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInAvailableToolViewModel>> {
    // Same Loading, Error, Success pattern; the model is identified by distributionId.
    return rawInterfaces.mapLatest { rawInterfaces ->
      if (rawInterfaces == null) {
        return@mapLatest EnvironmentViewManager.ModelState.Error(message = "missing")
      }

      EnvironmentViewManager.ModelState.Success(
        WhatsNewInAvailableToolViewModelImpl.create(
          distributionId,
          rawInterfaces.getToolStateManager(publishCoroutineScope),
          uiLicenseAgreementManager,
          snackbarManager,
          toolInstallationDialog,
          i18nState,
          environmentScope
        )
      )
    }.stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)
  }

  override fun getLeftoverIDEDirectoriesModel(publishCoroutineScope: CoroutineScope): StateFlow<LeftoverIDEDirectoriesViewModel?> {
    // Uses mapState rather than mapLatest and stateIn, so the result has no Loading or Error
    // state. It is null while the interfaces are unavailable and a new remote model otherwise.
    return rawInterfaces.mapState { rawInterfaces ->
      if (rawInterfaces == null) {
        return@mapState null
      }

      // The disk usage service comes from the current interfaces; the model receives both the
      // environment scope and the caller's publish scope.
      RemoteLeftoverIDEDirectoriesViewModel(
        diskUsageService = rawInterfaces.diskUsageService,
        envCoroutineScope = environmentScope,
        publishCoroutineScope = publishCoroutineScope,
      )
    }
  }

  override fun getSettingsViewModel(publishCoroutineScope: CoroutineScope): StateFlow<SettingsViewModel?> {
    // Null while the interfaces are unavailable; otherwise a settings model assembled from four
    // remote sub-models.
    return rawInterfaces.mapState { rawInterfaces ->
      if (rawInterfaces == null) {
        return@mapState null
      }

      // One descriptor manager, bound to the connection scope rather than the publish scope, is
      // shared by the tools and advanced sub-models.
      val environmentDescriptorManager = rawInterfaces.getEnvironmentDescriptorManager(rawInterfaces.connectionScope)
      // All four sub-models read the same settingsService from the current interfaces.
      // availableSettings stays null when the environment has no viewContentConfig, and the proxy
      // model also receives the remote proxy password store.
      RemoteSettingsViewModel(
        environmentId = devEnvironmentId,
        environmentName = environment.name,
        availableSettings = environment.viewContentConfig?.availableSettings,
        aboutEnvironment = RemoteAboutEnvironmentViewModel(
          settingsService = rawInterfaces.settingsService,
          toolManipulationService = rawInterfaces.remoteToolService,
          i18nState = i18nState,
          envCoroutineScope = environmentScope,
          publishCoroutineScope = publishCoroutineScope,
        ),
        tools = RemoteToolsSettingsViewModel(
          devEnvironmentId = devEnvironmentId,
          settingsService = rawInterfaces.settingsService,
          diskUsageService = rawInterfaces.diskUsageService,
          i18nState = i18nState,
          uiGlobalState = uiGlobalState,
          environmentDescriptorManager = environmentDescriptorManager,
          envCoroutineScope = environmentScope,
          publishCoroutineScope = publishCoroutineScope,
        ),
        advanced = RemoteAdvancedSettingsViewModel(
          settingsService = rawInterfaces.settingsService,
          environmentDescriptorManager = environmentDescriptorManager,
          envCoroutineScope = environmentScope,
          publishCoroutineScope = publishCoroutineScope,
        ),
        proxy = RemoteProxySettingsViewModel(
          settingsService = rawInterfaces.settingsService,
          envCoroutineScope = environmentScope,
          publishCoroutineScope = publishCoroutineScope,
          proxyPasswordStore = rawInterfaces.remoteProxyPasswordStore
        ),
        remoteDevLogArchiveCollector = remoteDevLogArchiveCollector,
        envCoroutineScope = environmentScope,
      )
    }
  }

  override fun getSelfUpdateViewModel(publishCoroutineScope: CoroutineScope): StateFlow<SelfUpdateViewModel?> {
    // The model takes no arguments, so the result only signals whether the interfaces are present:
    // null without them, a new RemoteSelfUpdateViewModel otherwise.
    return rawInterfaces.mapState { rawInterfaces ->
      if (rawInterfaces == null) {
        return@mapState null
      }

      RemoteSelfUpdateViewModel()
    }
  }
}
