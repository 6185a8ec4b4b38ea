/*
 * Wires the Toolbox view layer into a Koin container: `single` definitions keep one long-lived
 * view manager each, and `factory` definitions build a new view model on every lookup.
 * `ToolboxAppViewManager` and `ProjectViewManager` are facades that call back into the container
 * each time a screen asks for a view model. Runtime values such as UI coroutine scopes, callbacks
 * or an environment id travel through `parametersOf` and are read inside the factories with
 * `params.get()`. `DialogManagerImpl` is a single instance that is also bound to `DialogManager`,
 * so both lookup types return the same object.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.EnvironmentViewManagerFactoryImpl
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.PluginViewManagerImpl
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolViewManagerImpl
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.WelcomeScreenManagerImpl
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.viewmodel.gateway.ProviderViewManagerImpl
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModelImpl
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncherImpl
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModel
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModelImpl
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.local.LocalSelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.settingsViewModelModule
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.FrontendToolCleanupViewModelImpl

import kotlinx.coroutines.CoroutineScope

import org.koin.core.module.dsl.factoryOf
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val viewModelModule = module {

  // Definitions from `settingsViewModelModule` become part of this module, so anything it declares
  // can be resolved by the `get()` calls below.
  includes(settingsViewModelModule)

  single<PluginViewManager> {
    // Each `get()` is resolved by the parameter's expected type, so one shared plugin list and
    // scope from the container are used.
    PluginViewManagerImpl(plugins = get(), scope = get())
  }

  single<ProviderViewManager> {
    // `availableTools` receives the provider's `state` rather than the provider itself, which
    // makes this manager depend only on that state.
    ProviderViewManagerImpl(
      devEnvironmentManager = get(),
      pluginManager = get(),
      imageManager = get(),
      snackbarManager = get(),
      logArchiveCollector = get(),
      environmentVisibilityManager = get(),
      i18nManager = get(),
      settingsManager = get(),
      availableTools = get<AvailableToolProvider>().state,
      statisticsManager = get(),
      clock = get()
    )
  }

  single<ProjectViewManager> {
    // "local" and "remote" qualifiers pick the project manager and log collector implementations
    object : ProjectViewManager {
      /**
       * Every call builds a fresh view model; the enclosing object is a singleton, but nothing
       * here caches the result. The arguments are positional, so their order must keep matching
       * the constructor. The two `named("local")` lookups sit where the remote variant passes
       * `projectManager` and `projectLogCollector`.
       */
      override fun localProjectList(): ProjectListViewModel {
        return ProjectListViewModelImpl(
          DevEnvironmentId.Local,
          get(named("local")),
          get(),
          get(),
          get(),
          get(),
          get(),
          get(named("local")),
          get(),
          get(),
          get<I18nManager>().state,
          supportsFavorites = true
        )
      }

      /**
       * `parametersOf(devEnvironmentId)` hands the id to the remote-qualified definitions, so each
       * environment id yields its own project manager and log collector. Favorites are enabled
       * only for the local list.
       */
      override fun remoteProjectList(devEnvironmentId: DevEnvironmentId): ProjectListViewModel {
        return ProjectListViewModelImpl(
          enviromentId = devEnvironmentId,
          projectManager = get(named("remote")) { parametersOf(devEnvironmentId) },
          toolManager = get(),
          toolStateAggregator = get(),
          remoteStatusAggregator = get(),
          settingsManager = get(),
          coroutineScope = get(),
          projectLogCollector = get(named("remote")) { parametersOf(devEnvironmentId) },
          devcontainersManager = get(),
          safeProjectLauncher = get(),
          i18n = get<I18nManager>().state,
          supportsFavorites = false
        )
      }

      /**
       * The caller's `uiCoroutineScope` is passed next to the container's `coroutineScope`, so the
       * view model receives two separate scopes.
       */
      override fun recentProjects(uiCoroutineScope: CoroutineScope): RecentsViewModel {
        return RecentsViewModelImpl(
          projectManager = get(),
          safeProjectLauncher = get(),
          settingsManager = get(),
          toolManager = get(),
          toolStateAggregator = get(),
          i18n = get(),
          coroutineScope = get(),
          uiCoroutineScope = uiCoroutineScope,
          devEnvironmentManager = get(),
          remoteStatusAggregator = get()
        )
      }
    }
  }

  // The last argument is the container's coroutine scope.
  single<ToolViewManager> {
    // `dialogManager` requests `DialogManagerImpl` explicitly, which resolves the same single
    // declared near the end of the module rather than a separate instance.
    ToolViewManagerImpl(
      toolManager = get(),
      toolStateManager = get(),
      toolProcessManager = get(),
      toolSettingsManager = get(),
      toolLaunchManager = get(),
      appsRefresher = get(),
      launchRestrictionManager = get(),
      osIntegrationManager = get(),
      urlHandler = get(),
      snackbarManager = get(),
      environmentDescriptionManager = get(),
      licenseAgreementManager = get(),
      settingsManager = get(),
      dialogManager = get<DialogManagerImpl>(),
      uiGlobalState = get(),
      i18nState = get<I18nManager>().state,
      enterpriseConfigManager = get(),
      enterpriseSettingsProvider = get(),
      licenseInfoProvider = get(),
      availableSubscriptionsProvider = get(),
      clock = get(),
      scope = get()
    )
  }

  // This one launcher instance is also what the project list and recents view models get when they
  // resolve `safeProjectLauncher`.
  single<SafeProjectLauncher> {
    SafeProjectLauncherImpl(
      projectManager = get(),
      snackbarManager = get(),
      settingsManager = get(),
      toolStateAggregator = get(),
      i18n = get(),
      devEnvironmentManager = get(),
      coroutineScope = get()
    )
  }

  // The definition comes from a factory object instead of a lambda, and `factory` scope means each
  // lookup produces a new view model.
  factory<LeftoverIDEDirectoriesViewModel>(definition = LocalLeftoverIDEDirectoriesViewModelFactory())

  factory<FrontendToolCleanupViewModel> {
    FrontendToolCleanupViewModelImpl(
      toolManager = get(),
      statisticsManager = get(),
      fileSystem = get(),
      scope = get()
    )
  }

  // Like the cleanup view model above, this is a factory, so each call to `selfUpdateViewModel()`
  // returns a new instance.
  factory<SelfUpdateViewModel> {
    LocalSelfUpdateViewModel(
      toolManager = get(),
      settingsManager = get(),
      restartInhibitor = get(),
      availableTools = get<AvailableToolProvider>().state,
      notificationManager = get(),
      osIntegrationManager = get()
    )
  }

  factory<ToolboxVersionUpdateDialogViewModel> {
    ToolboxVersionUpdateDialogViewModel(
      toolManager = get(),
      enterpriseConfigManager = get(),
      toolboxVersionUpdateDialogProvider = get(),
      i18n = get<I18nManager>().state,
      clock = get(),
      coroutineScope = get()
    )
  }

  factory<EnterpriseLicenseLimitDialogViewModel> {
    EnterpriseLicenseLimitDialogViewModel(
      windowManager = get(),
      enterpriseLicenseLimitStatusProvider = get(),
      coroutineScope = get()
    )
  }

  // The parameters come from `joinEnterprise()` in the order URL, flag, UI scope. The whole
  // parameter set, UI scope included, is forwarded to the proxy settings view model definition
  // through `get { params }`.
  factory<JoinEnterpriseViewModel> { params ->
    JoinEnterpriseViewModel(
      configUrl = params.get(),
      cwmConnectionAfter = params.get(),
      invitationManager = get(),
      configManager = get(),
      enterpriseAccountProvider = get(),
      proxySettingsViewModel = get { params },
      urlHandler = get(),
      coroutineScope = get()
    )
  }

  // This definition takes no parameters, so any parameters forwarded to it from the onboarding
  // factory are not read here.
  factory<EndUserAgreementViewModel> {
    EndUserAgreementViewModelImpl(
      settingsManager = get(),
      endUserAgreementManager = get()
    )
  }

  // `uiScope` and `postOnboardingAction` are read from the parameters built by `onboarding()`. The
  // same parameter set is forwarded to the end-user-agreement and proxy-settings lookups.
  factory<OnboardingViewModel> { params ->
    OnboardingViewModelImpl(
      settingsManager = get(),
      storageManager = get(),
      enterpriseConfigManager = get(),
      enterpriseAccountProvider = get(),
      enterpriseServerReachabilityChecker = get(),
      urlHandler = get(),
      scope = get(),
      uiScope = params.get(),
      endUserAgreementViewModel = get { params },
      settingsProxy = get { params },
      intellijPreferenceManager = get(),
      windowManager = get(),
      postOnboardingAction = params.get()
    )
  }

  // The tab-change callback is supplied by `mainTabsViewModel()`, while statistics, storage and
  // the scope come from the container.
  factory<MainTabsViewModel> { params ->
    MainTabsViewModel(
      statisticsManager = get(),
      storageManager = get(),
      enterpriseToolboxSettingsProvider = get(),
      onTabChanged = params.get(),
      coroutineScope = get()
    )
  }

  single<ToolboxAppViewManager> {
    // Although the facade is a singleton, every method resolves through the container at call
    // time. Methods backed by `factory` definitions therefore return a new view model on each
    // call.
    object : ToolboxAppViewManager {
      /**
       * The scope and callback are wrapped into parameters here and read back as `uiScope` and
       * `postOnboardingAction` by the onboarding factory.
       */
      override fun onboarding(coroutineScope: CoroutineScope, postOnboardingAction: () -> Unit): OnboardingViewModel =
        get { parametersOf(coroutineScope, postOnboardingAction) }

      override fun endUserAgreement(): EndUserAgreementViewModel = get()
      override fun selfUpdateViewModel(): SelfUpdateViewModel = get()
      override fun settingsViewModel(coroutineScope: CoroutineScope): SettingsViewModel = get { parametersOf(coroutineScope) }
      override fun leftoverIDEDirectories(): LeftoverIDEDirectoriesViewModel = get()
      override fun frontendToolsCleanup(): FrontendToolCleanupViewModel = get()
      override fun toolboxVersionUpdateDialog(): ToolboxVersionUpdateDialogViewModel = get()
      override fun enterpriseLicenseLimitDialog(): EnterpriseLicenseLimitDialogViewModel = get()
      override fun joinEnterprise(
        configURL: String,
        cwmConnectionAfter: Boolean,
        uiCoroutineScope: CoroutineScope
      ): JoinEnterpriseViewModel = get { parametersOf(configURL, cwmConnectionAfter, uiCoroutineScope) }
      /**
       * The callback is passed as the single parameter the main tabs factory reads.
       */
      override fun mainTabsViewModel(onTabChanged: (Tab) -> Unit): MainTabsViewModel = get { parametersOf(onTabChanged) }
    }
  }

  // Like the tool view manager, this definition asks for `DialogManagerImpl` directly and so
  // shares the one dialog manager instance.
  single<EnvironmentViewManagerFactory> {
    EnvironmentViewManagerFactoryImpl(
      devEnvironmentManager = get(),
      snackbarManager = get(),
      dialogManager = get<DialogManagerImpl>(),
      settingsManager = get(),
      enterpriseToolboxSettingsProvider = get(),
      licenseAgreementManager = get(),
      remoteDevLogArchiveCollector = get(),
      osIntegrationManager = get(),
      urlHandler = get(),
      uiGlobalState = get(),
      i18nState = get<I18nManager>().state,
      licenseInfoProvider = get(),
      applicationsRefresher = get(),
      enterpriseConfigManager = get(),
      clock = get()
    )
  }

  // The two constructor arguments are positional and resolved by type. `bind` registers this same
  // instance under `DialogManager` as well, so code asking for the interface and code asking for
  // the implementation share one object.
  single<DialogManagerImpl> {
    DialogManagerImpl(get(), get())
  } bind DialogManager::class

  single<WelcomeScreenManager> {
    // `getAll()` collects every instance registered for the `helpers` type, and gives an empty
    // list when none are registered.
    WelcomeScreenManagerImpl(
      toolManager = get(),
      projectManager = get(),
      helpers = getAll(),
      coroutineScope = get()
    )
  }
}
