/*
 * Builds and caches one EnvironmentViewManagerImpl per dev environment, passing every manager the
 * same shared dependencies. create resolves the id through DevEnvironmentManager and returns the
 * cached manager if one exists. Otherwise it builds a new manager, stores it, and launches a
 * coroutine in the environment's own scope that removes the entry when that scope is cancelled.
 * Cache entries therefore live as long as the environment does, not as long as any caller holds
 * them.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

class EnvironmentViewManagerFactoryImpl(
    private val devEnvironmentManager: DevEnvironmentManager,
    private val snackbarManager: SnackbarManager,
    dialogManager: DialogManagerImpl,
    private val settingsManager: com.jetbrains.toolbox.settings.SettingsManager,
    private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
    licenseAgreementManager: LicenseAgreementManager,
    private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
    private val osIntegrationManager: OSIntegrationManager,
    private val urlHandler: UrlHandler,
    private val uiGlobalState: UIGlobalState,
    private val i18nState: StateFlow<I18n>,
    private val licenseInfoProvider: LicenseInfoProvider,
    private val applicationsRefresher: ApplicationsRefresher,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val clock: Clock,
) : EnvironmentViewManagerFactory {

    /**
     * A single license-agreement wrapper is built per factory and shared by every view manager it
     * creates.
     */
    private val uiLicenseAgreementManager = UILicenseAgreementManager(
        uiGlobalState = uiGlobalState,
        licenseAgreementManager = licenseAgreementManager
    )

    /**
     * A single dialog instance is likewise shared across all view managers from this factory.
     */
    private val toolInstallationDialog = ToolInstallationDialog(dialogManager, snackbarManager, i18nState)
    /**
     * Keyed by the DevEnvironment object rather than its id, so cache hits depend on
     * DevEnvironment equality. It is a concurrent map because eviction runs from environment
     * coroutines outside the synchronized create.
     */
    private val cache = ConcurrentHashMap<DevEnvironment, EnvironmentViewManager>()

    /**
     * Synchronized so the lookup-then-insert is atomic: two threads asking for the same
     * environment cannot both construct and cache a manager or launch two eviction watchers.
     */
    @Synchronized
    override fun create(devEnvironmentId: DevEnvironmentId): EnvironmentViewManager? {
        // Unknown ids return null, and nothing is cached or launched for them.
        val environment = with(DevEnvironmentManagerExtensions) {
            devEnvironmentManager.findEnvironment(devEnvironmentId)
        } ?: return null
        val cached = cache[environment]

        if (cached != null) {
            return cached
        } else {
            val viewModel = EnvironmentViewManagerImpl(
                devEnvironmentId = devEnvironmentId,
                environment = environment,
                snackbarManager = snackbarManager,
                uiLicenseAgreementManager = uiLicenseAgreementManager,
                remoteDevLogArchiveCollector = remoteDevLogArchiveCollector,
                osIntegrationManager = osIntegrationManager,
                urlHandler = urlHandler,
                settingsManager = settingsManager,
                enterpriseToolboxSettingsProvider = enterpriseToolboxSettingsProvider,
                toolInstallationDialog = toolInstallationDialog,
                applicationsRefresher = applicationsRefresher,
                i18nState = i18nState,
                uiGlobalState = uiGlobalState,
                licenseInfoProvider = licenseInfoProvider,
                enterpriseConfigManager = enterpriseConfigManager,
                clock = clock,
            )

            cache[environment] = viewModel

            // Evict the cached view manager once the environment's scope is cancelled
            environment.environmentScope.launch {
                try {
                    // awaitCancellation never returns normally and only exits by throwing when the
                    // environment scope is cancelled, so the finally block is the one path that
                    // evicts the entry.
                    awaitCancellation()
                } finally {
                    cache.remove(environment)
                }
            }

            return viewModel
        }
    }
}
