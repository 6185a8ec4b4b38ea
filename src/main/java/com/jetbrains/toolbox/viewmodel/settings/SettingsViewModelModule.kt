/*
 * Registers the Koin factories that build the settings screen's view models. The top-level
 * SettingsViewModel is assembled from one child view model per section, each resolved from this
 * same module, and every other dependency comes from other definitions in the container. Because
 * every entry is a factory, each resolution creates fresh instances. The caller's parameters reach
 * only the sections that read a UI coroutine scope from them (Accounts, Proxy and Advanced), so
 * resolving SettingsViewModel requires those parameters.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba.JetBrainsAccountConfig
import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.openssh.CommonOpenSshPathsProvider
import com.jetbrains.toolbox.openssh.SshExecutableValidator
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAboutToolboxViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAccountsSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAdvancedSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAppearanceSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalInternalSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalProxySettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalToolsSettingsViewModel

import kotlinx.coroutines.CoroutineScope

import org.koin.dsl.module
import org.tinylog.provider.ProviderRegistry

/**
 * Each get() without a matching definition here must be satisfied by another module loaded into
 * the same Koin application, or resolution fails when the factory runs.
 */
val settingsViewModelModule = org.koin.dsl.module {
    // Forwards parametersHolder only to the children that take a UI scope from it, while About,
    // Appearance, Tools and Internal are resolved without parameters. A new child instance is
    // therefore built each time the composite is built.
    factory<SettingsViewModel> { parametersHolder ->
        LocalSettingsViewModel(
            about = get(),
            accounts = get(parameters = { parametersHolder }),
            appearance = get(),
            tools = get(),
            proxy = get(parameters = { parametersHolder }),
            advanced = get(parameters = { parametersHolder }),
            internal = get(),
            statisticsManager = get(),
        )
    }
    // Takes no parameters, so it can be resolved directly without supplying a UI scope.
    factory<SettingsViewModel.About> {
        LocalAboutToolboxViewModel(
            statisticsManager = get(),
            osIntegrationManager = get(),
        )
    }
    // The two scopes come from different sources: uiCoroutineScope is read from the caller's
    // parameters by type, while appCoroutineScope is resolved from the container.
    factory<SettingsViewModel.Accounts> { parametersHolder ->
        LocalAccountsSettingsViewModel(
            enterpriseConfigManager = get(),
            enterpriseToolboxSettingsProvider = get(),
            enterpriseAccountProvider = get(),
            jetBrainsAccountProvider = get(),
            statisticsManager = get(),
            urlHandler = get(),
            jbaConfig = get(),
            appCoroutineScope = get(),
            uiCoroutineScope = parametersHolder.get(),
        )
    }
    // Unlike Accounts, it needs no caller parameters because its single coroutineScope is resolved
    // from the container.
    factory<SettingsViewModel.Appearance> {
        LocalAppearanceSettingsViewModel(
            intellijPreferenceManager = get(),
            settingsManager = get(),
            lockedSettingsProvider = get(),
            themeManager = get(),
            statisticsManager = get(),
            os = get(),
            coroutineScope = get(),
            windowManager = get(),
        )
    }
    // All eleven dependencies come from the container, so this section can be resolved on its own
    // without parameters.
    factory<SettingsViewModel.Tools> {
        LocalToolsSettingsViewModel(
            settingsManager = get(),
            lockedSettingsProvider = get(),
            statisticsManager = get(),
            diskUsageManager = get(),
            toolManager = get(),
            shellLaunchersDirectoryManager = get(),
            wellKnownPaths = get(),
            os = get(),
            uiState = get(),
            i18nManager = get(),
            appScope = get(),
        )
    }
    // Proxy and Proxy.Transactional construct the same class and differ only in isAutoSaveEnabled,
    // which is true here.
    factory<SettingsViewModel.Proxy> { parametersHolder ->
        LocalProxySettingsViewModel(
            settingsManager = get(),
            osIntegrationManager = get(),
            statisticsManager = get(),
            uiCoroutineScope = parametersHolder.get(),
            appCoroutineScope = get(),
            isAutoSaveEnabled = true,
        )
    }
    // Same construction as the Proxy binding but with isAutoSaveEnabled set to false. It still
    // requires the UI scope in the caller's parameters.
    factory<SettingsViewModel.Proxy.Transactional> { parametersHolder ->
        LocalProxySettingsViewModel(
            settingsManager = get(),
            osIntegrationManager = get(),
            statisticsManager = get(),
            uiCoroutineScope = parametersHolder.get(),
            appCoroutineScope = get(),
            isAutoSaveEnabled = false,
        )
    }
    // If no ToolboxLoggingProvider is bound and the globally registered provider is of another
    // type, error() aborts construction. Resolving Advanced, or the top-level SettingsViewModel
    // that includes it, then fails.
    factory<SettingsViewModel.Advanced> { parametersHolder ->
        LocalAdvancedSettingsViewModel(
            settingsManager = get(),
            statisticsManager = get(),
            // Falls back to the globally registered tinylog provider when none is bound in Koin
            loggingProvider = getOrNull<ToolboxLoggingProvider>() ?: (ProviderRegistry.getLoggingProvider() as? ToolboxLoggingProvider)
                ?: error("The provider must be ToolboxLoggingProvider"),
            uiCoroutineScope = parametersHolder.get(),
            commonOpenSshPathsProvider = get(),
            sshExecutableValidator = get(),
            appCoroutineScope = get(),
        )
    }
    // Like Appearance, it uses one container-provided coroutineScope and ignores caller
    // parameters.
    factory<SettingsViewModel.Internal> {
        LocalInternalSettingsViewModel(
            settingsManager = get(),
            applicationsRefresher = get(),
            statisticsManager = get(),
            snackbarManager = get(),
            accountManager = get(),
            coroutineScope = get(),
        )
    }
}
