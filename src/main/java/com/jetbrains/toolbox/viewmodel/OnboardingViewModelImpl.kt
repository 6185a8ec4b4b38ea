/*
 * Keeps the current onboarding step in a private flow and combines it with the enterprise config,
 * settings and region into one observable state. Steps change only through the `show*` methods.
 * Init starts a region refresh driven by window focus on `uiScope`. If an admin config is present
 * at construction, init also tests the IDE Services connection. `finishOnboarding` does nothing
 * unless the agreement is accepted; `signInToEnterprise` builds on it and then opens the login URL
 * on the background scope.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseServerReachabilityChecker
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.isWindowFocused
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The onboarding steps: welcome (plain, or IDE Services when an admin-level machine config is
 * present), the agreement text and the proxy settings. Finishing marks the technical onboarding
 * finished in storage and runs [postOnboardingAction].
 */
class OnboardingViewModelImpl(
  private val settingsManager: SettingsManager,
  private val storageManager: StorageManager,
  enterpriseConfigManager: EnterpriseConfigManager,
  private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
  private val enterpriseServerReachabilityChecker: EnterpriseServerReachabilityChecker,
  private val urlHandler: UrlHandler,
  private val scope: CoroutineScope,
  private val uiScope: CoroutineScope,
  override val endUserAgreementViewModel: EndUserAgreementViewModel,
  private val settingsProxy: SettingsViewModel.Proxy.Transactional,
  private val intellijPreferenceManager: IntellijPreferenceManager,
  windowManager: WindowManager,
  private val postOnboardingAction: () -> Unit,
) : OnboardingViewModel {

  /**
   * Every instance starts on Welcome.
   */
  private val screen = MutableStateFlow(OnboardingViewScreenState.Welcome)

  override val proxySettingsViewModel: SettingsViewModel.Proxy.Transactional get() = settingsProxy

  /**
   * Recomputed whenever any of the four inputs changes. A config that is not admin-level gives a
   * null `adminMachineConfig`, which selects the plain welcome.
   */
  override val state: StateFlow<OnboardingViewState> = combineStates(
    screen, enterpriseConfigManager.config, settingsManager.settings, intellijPreferenceManager.region
  ) { screen, config, settings, region ->
    OnboardingViewState(
      screen = screen,
      adminMachineConfig = config?.takeIf { it.isAdminLevel }?.machineConfig,
      supportedLanguages = settings.supportedLanguages,
      language = settings.ui.language,
      region = region,
    )
  }

  init {
    uiScope.launch {
      // Only gains of focus pass the filter, so the region is re-read each time the window becomes
      // focused, until `uiScope` ends.
      windowManager.isWindowFocused().filter { it }.collect { intellijPreferenceManager.refreshRegion() }
    }
    // Only the config present at construction is tested here; one that arrives later is not.
    state.value.adminMachineConfig?.let { testIDEServicesConnection(it) }
  }

  override fun showEndUserAgreement() = screen.update { OnboardingViewScreenState.EndUserAgreement }

  override fun showProxySettings() = screen.update { OnboardingViewScreenState.ProxySettings }

  override fun showWelcomeScreen() = screen.update { OnboardingViewScreenState.Welcome }

  override fun finishOnboarding() {
    // Returns with no side effects when the agreement is not accepted.
    if (!endUserAgreementViewModel.validateEuaAccepted()) return
    endUserAgreementViewModel.acceptEua()
    storageManager.storage.update { it.copy(onboarding = Onboarding.finished) }
    // Runs last, after acceptance and the storage write.
    postOnboardingAction()
  }

  /**
   * The proxy view model shows the connection status; an unreachable server counts as a failure.
   */
  override fun testIDEServicesConnection(config: TbeMachineConfig) {
    uiScope.launch {
      settingsProxy.testConnection {
        // `takeIf { it }` turns false into null, so a reachable server gives true and an
        // unreachable one gives null.
        enterpriseServerReachabilityChecker.isServerReachable(config.tbeServerUrl).takeIf { it }
      }
    }
  }

  override fun changeLanguage(language: UILanguage) {
    // `state` picks up the new language through the settings flow.
    settingsManager.updateSettings { it.copy(ui = it.ui.copy(language = language)) }
  }

  override fun changeRegion(region: UIRegion) {
    // `state` sees the change through the manager's region flow.
    intellijPreferenceManager.updateRegion(region)
  }

  /**
   * Finishes onboarding (the agreement must be ticked), then opens the organisation's sign-in page.
   */
  override fun signInToEnterprise() {
    // Without an admin-level config there is nothing to sign in to.
    val config = state.value.adminMachineConfig ?: return
    // `finishOnboarding` returns silently, so this check is what keeps the login page from opening
    // when the agreement is not ticked.
    if (!endUserAgreementViewModel.validateEuaAccepted()) return
    finishOnboarding()
    // Runs on `scope` rather than `uiScope`, so cancelling the UI scope does not stop the login.
    scope.launch {
      urlHandler.openUrl(enterpriseAccountProvider.initiateLogin(config))
    }
  }
}
