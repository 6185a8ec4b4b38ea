package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.licensing.ToolId
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.AvailableToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstalledToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.SubscriptionOverviewViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolsListViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInInstalledToolViewModelImpl
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock
import org.tinylog.kotlin.Logger

/**
 * [ToolViewManager] over this machine's own managers. The tools list is built once and shared;
 * every per-tool view is built in [scope] when first collected.
 */
class ToolViewManagerImpl(
    private val toolManager: ToolManager,
    private val toolStateManager: ToolStateManager,
    private val toolProcessManager: ToolProcessManager,
    private val toolSettingsManager: ToolSettingsManager,
    private val toolLaunchManager: ToolLaunchManager,
    private val appsRefresher: ApplicationsRefresher,
    private val launchRestrictionManager: LaunchRestrictionManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val urlHandler: UrlHandler,
    private val snackbarManager: SnackbarManager,
    private val environmentDescriptionManager: EnvironmentDescriptorManager,
    private val licenseAgreementManager: LicenseAgreementManager,
    private val settingsManager: SettingsManager,
    dialogManager: DialogManager,
    private val uiGlobalState: UIGlobalState,
    private val i18nState: StateFlow<I18n>,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseSettingsProvider: EnterpriseToolboxSettingsProvider,
    private val licenseInfoProvider: LicenseInfoProvider,
    private val availableSubscriptionsProvider: AvailableSubscriptionsProvider,
    private val clock: Clock,
    private val scope: CoroutineScope,
) : ToolViewManager {
    private val uiLicenseAgreementManager = UILicenseAgreementManager(uiGlobalState, licenseAgreementManager)
    private val toolInstallationDialog = ToolInstallationDialog(dialogManager, snackbarManager, i18nState)

    private val toolsListViewModel: ToolsListViewModel by lazy {
        ToolsListViewModelImpl(
            isRemote = false,
            toolStateManager = toolStateManager,
            connectedToTbe = enterpriseConfigManager.isConnected,
            toolSettingsManager = toolSettingsManager,
            toolProcessManager = toolProcessManager,
            toolLaunchManager = toolLaunchManager,
            applicationsRefresher = appsRefresher,
            osIntegrationManager = osIntegrationManager,
            snackbarManager = snackbarManager,
            settingsManager = settingsManager,
            environmentDescriptorManager = environmentDescriptionManager,
            uiLicenseAgreementManager = uiLicenseAgreementManager,
            launchRestrictionManager = launchRestrictionManager,
            toolInstallationDialog = toolInstallationDialog,
            licenseInfoProvider = licenseInfoProvider,
            availableSubscriptionsProvider = availableSubscriptionsProvider,
            clock = clock,
            i18n = i18nState,
            coroutineScope = scope,
        )
    }

    override fun toolsList(): ToolsListViewModel = toolsListViewModel

    /** The last view built for each kind of screen, with the screen it was built for. */
    private val views = java.util.concurrent.ConcurrentHashMap<String, Pair<Any, StateFlow<*>>>()

    /**
     * Loading until [create] returns; a failure shows as Error with its message. The screen body asks on every
     * recomposition, so the view of the same [screen] is handed out again (its state, e.g. an expanded section, stays).
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> load(what: String, screen: Any, create: suspend () -> T): StateFlow<EnvironmentViewManager.ModelState<T>> =
        views.compute(what) { _, last -> last?.takeIf { it.first == screen } ?: (screen to build(what, create)) }!!.second
            as StateFlow<EnvironmentViewManager.ModelState<T>>

    private fun <T> build(what: String, create: suspend () -> T): StateFlow<EnvironmentViewManager.ModelState<T>> =
        flow<EnvironmentViewManager.ModelState<T>> {
            val model = try {
                create()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.warn(e, "Cannot build the $what view")
                emit(EnvironmentViewManager.ModelState.Error(e.message ?: what))
                return@flow
            }
            emit(EnvironmentViewManager.ModelState.Success(model))
        }.stateIn(scope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)

    override fun availableToolMeta(screen: Screen.NewAvailableTool) = load<AvailableToolMetaViewModel>("available tool", screen) {
        AvailableToolMetaViewModelImpl.create(
            screen.toolId.value, screen.toolName, toolStateManager, uiLicenseAgreementManager,
            snackbarManager, toolInstallationDialog, i18nState, scope
        )
    }

    override fun toolVersions(screen: Screen.NewToolVersions) = load<ToolVersionsViewModel>("tool versions", screen) {
        ToolVersionsViewModelImpl.create(
            ToolId(screen.toolId), screen.toolName, toolStateManager, uiLicenseAgreementManager,
            snackbarManager, toolInstallationDialog, i18nState, scope
        )
    }

    override fun installedToolMeta(screen: Screen.InstalledToolMeta) = load<InstalledToolMetaViewModel>("installed tool", screen) {
        InstalledToolMetaViewModelImpl.create(
            screen.data.channelId.value, toolStateManager, toolSettingsManager, enterpriseSettingsProvider,
            environmentDescriptionManager, osIntegrationManager, urlHandler, snackbarManager, toolInstallationDialog,
            settingsManager.settings.mapState { it.internal.advancedIDEDirectoryManagementEnabled },
            i18nState, scope
        )
    }

    override fun whatsNewInInstalledTool(screen: Screen.WhatsNewInInstalledTool) = load<WhatsNewInInstalledToolViewModel>("what's new", screen) {
        WhatsNewInInstalledToolViewModelImpl.create(
            screen.channelId, screen.displayForUpdate, toolStateManager, toolSettingsManager,
            toolInstallationDialog, i18nState, scope
        )
    }

    override fun whatsNewInAvailableTool(screen: Screen.WhatsNewInAvailableTool) = load<WhatsNewInAvailableToolViewModel>("what's new", screen) {
        WhatsNewInAvailableToolViewModelImpl.create(
            screen.distributionId, toolStateManager, uiLicenseAgreementManager, snackbarManager,
            toolInstallationDialog, i18nState, scope
        )
    }

    override fun licenseAgreement(licenseAgreement: LicenseAgreement, toolName: String) =
        LicenseAgreementViewModel(licenseAgreement, toolName, licenseAgreementManager, uiGlobalState)

    override fun proposeInstall(toolBuild: ToolBuild) = InstallToolViewModelImpl(toolBuild, uiGlobalState, toolManager, uiLicenseAgreementManager, scope)

    override fun getAvailableSubscriptionViewModel(subscriptionId: SubscriptionId): SubscriptionOverviewViewModel? =
        availableSubscriptionsProvider.state.value.firstOrNull { it.id == subscriptionId }
            ?.let { SubscriptionOverviewViewModelImpl.create(it, toolStateManager, scope) }
}
