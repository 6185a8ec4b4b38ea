/*
 * Describes the settings screen as one root contract made of per-section sub-interfaces. Each
 * section exposes a StateFlow of its SettingsViewState type, which a view collects to render, plus
 * on…Change handlers that the view calls as the user edits. The root separately holds the combined
 * state, tab switching, and one property per section. Proxy.Transactional adds save and reset on
 * top of the Proxy contract. Advanced, Internal and Tools type their state flows as nullable, so
 * their section state can be absent while the section object itself exists.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UITab
import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.openssh.SshExecutable
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.settings.ToolFeedSource
import kotlin.time.Duration
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.Level

interface SettingsViewModel {
    /**
     * Advanced section. Its state flow is typed nullable, so a consumer must handle the absence of
     * Advanced state. The companion object supplies the fixed option lists for the logging
     * choices.
     */
    interface Advanced {
        val state: StateFlow<SettingsViewState.Advanced?>
        fun onSectionExpand(generator: UIGenerator)

        fun onShowInstalledBuildChange(enabled: Boolean)

        fun onAllowPatchesChange(enabled: Boolean)

        fun onSubmitExceptionsAutomaticallyChange(enabled: Boolean)

        fun onAdditionalHeaderNameChange(name: String)

        fun onAdditionalHeaderValueChange(value: String)

        fun onGraphicsApiChange(api: GraphicsApi)

        fun onLoggingLevelChange(level: Level)

        fun onHttpLoggingVerbosityChange(verbosity: HttpLoggingVerbosity)
        /**
         * Null is an accepted argument, matching the nullable userSelectedSshExecutable in
         * SettingsViewState.Advanced.
         */
        fun onSshExecutableChange(executable: SshExecutable?)

        /**
         * Validate custom SSH executable path.
         *
         * @return true, if validation succeeded, false otherwise.
         */
        fun onCustomSshExecutablePathChange(path: String): Boolean
        fun loadAdditionalHeaderOnce()

        companion object {
            // These are tinylog levels ordered from OFF through TRACE, that is, from no output up
            // to the most detailed level tinylog has.
            val availableLoggingLevels = listOf(
                    Level.OFF,
                    Level.ERROR,
                    Level.WARN,
                    Level.INFO,
                    Level.DEBUG,
                    Level.TRACE
            )
             // Only these three HttpLoggingVerbosity values are offered, in the order None, Basic,
             // Headers.
             val availableHttpLoggingVerbosity = listOf(
                    HttpLoggingVerbosity.None,
                    HttpLoggingVerbosity.Basic,
                    HttpLoggingVerbosity.Headers,
            )

        }
    }

    /**
     * Appearance section. Unlike Advanced, Internal and Tools, its state flow is non-null, so a
     * value is always present to read.
     */
    interface Appearance {
        val state: StateFlow<SettingsViewState.Appearance>

        fun onLanguageChange(language: UILanguage)
        fun onRegionChange(region: UIRegion)
        fun onThemeChange(theme: Theme)
        fun onBackgroundEffectsChange(backgroundEffects: BackgroundEffects)
        fun onAutostartChange(enabled: Boolean)
        fun onStartMenuShortcutChange(enabled: Boolean)
        fun onUpdateAppAutomaticallyChange(enabled: Boolean)
        fun onAnonymousStatisticsChange(enabled: Boolean)
        fun onHotkeyValueChanged(hotkey: String)
        /**
         * The scale arrives as a Float, the same type as the entries of
         * SettingsViewState.Appearance.availableScales.
         */
        fun onScaleChange(scale: Float)
    }

    /**
     * Proxy section. The port is passed as text, exactly as typed, and SettingsViewState.Proxy
     * also stores it as a String, so no numeric conversion is required by this contract.
     */
    interface Proxy {
        val state: StateFlow<SettingsViewState.Proxy>
        fun onSectionExpand(generator: UIGenerator)


        fun onProxyTypeChange(type: SettingsViewState.Proxy.Type)
        fun onConfigurationUrlChange(url: String)
        fun onHostChange(host: String)
        fun onPortChange(port: String)
        fun onUsernameChange(username: String)
        fun onPasswordChange(password: String)
        fun openSystemProxySettings()
        fun loadPasswordOnce()
        /**
         * The caller supplies a suspending probe that returns T?, and the method returns T? as
         * well. Callers must therefore handle a null result. Being suspend, it can only be called
         * from a coroutine.
         */
        suspend fun <T> testConnection(testUrl: suspend () -> T?): T?

        interface Transactional : Proxy {
            // shouldSave defaults to true, so a bare save() call is the same as save(true).
            fun save(shouldSave: Boolean = true)
            fun reset()
        }
    }

    /**
     * Internal section. Its state flow is nullable, and every field of SettingsViewState.Internal
     * is nullable too.
     */
    interface Internal {
        val state: StateFlow<SettingsViewState.Internal?>
        fun onToolFeedSourceChange(source: ToolFeedSource)
        fun onToolFeedPathChange(path: String)
        fun onToolFeedUrlChange(url: String)
        fun onPluginsSourceChange(source: MarketplaceInstance)
        fun onSectionExpand(generator: UIGenerator)
        fun onAnimatedBorderStyleChange(state: Boolean)
        fun onWelcomeChange(isWelcomeShown: Boolean)
        fun onShowHiddenToolsChange(showHiddenTools: Boolean)
        fun onGatewayIntegrationChange(enableGatewayIntegration: Boolean)
        fun onDevcontainersIntegrationChange(enableDevcontainersIntegration: Boolean)
        fun onBrowserIntegrationChange(browserIntegrationEnabled: Boolean)
        fun onShowBandwidthUsageChange(enableBandwidthUsage: Boolean)
        fun onLogTransportMetricsChange(enableTransportMetricsLogging: Boolean)
        fun onAdvancedIDEDirectoryManagementChange(enableAdvancedIDEDirectoryManagement: Boolean)
        fun onEnableLicenseUIChange(enableLicenseUI: Boolean)

        fun onUseModernClientConnectionFlowChange(enableModernClientConnectionFlow: Boolean)

        fun onAiChatHotkeyChange(aiChatHotkey: String)

        fun onFrameFreezeDetectChange(detectFreezes: Boolean)

        /**
         * The latency is a kotlin.time.Duration, so the unit travels with the value instead of
         * being a bare number.
         */
        fun onAdditionalLatencyChange(additionalLatency: Duration)

        fun throwException()
        fun showUnsentStatistics()
        fun forceSubmitStatistics()
        fun onNewEnvironmentFormBusyExtensionTimeChange(extensionTime: Duration)

        fun onEnableJbidesRdIntegration(enable: Boolean)
        fun onDetectToolsFreezesChange(detectToolsFreezes: Boolean)
    }

    /**
     * Accounts section. loggedInAutomatically is a SharedFlow of Unit: it signals occurrences only
     * and carries no data, unlike the state flows beside it.
     */
    interface Accounts {
        val state: StateFlow<SettingsViewState.Accounts>
        val loggedInAutomatically: SharedFlow<Unit>
        val jbaSignUpUrl: StateFlow<String>
        fun onCreateAccountClicked()
        fun leaveEnterprise()
        fun login()
        fun logout()
        fun cancelLogin()
        fun startTroubleshooting()
        fun endTroubleshooting()
    }

    /**
     * Tools section. Its state flow is nullable. Location changes return a String, while the two
     * validators return String?, whose null and non-null results callers must tell apart.
     */
    interface Tools {
        val state: StateFlow<SettingsViewState.Tools?>

        fun navigateToLeftoverIDEDirectories()
        fun navigateToFrontendToolsCleanup()
        fun onSectionExpand(generator: UIGenerator)

        fun onUpdateAllAutomaticallyChange(enabled: Boolean)
        fun onCreateStartMenuShortcutsChange(enabled: Boolean)
        fun onCreateFileAssociationChange(enabled: Boolean)
        fun onGenerateShellScriptsChange(enabled: Boolean)
        fun onInstantRollbackChange(enabled: Boolean)

        fun onInstallLocationChange(location: String): String
        fun onShellLaunchersLocationChange(location: String): String

        fun validateInstallLocation(location: String): String?
        fun validateShellScriptsLocation(location: String): String?

        fun cleanBackups()
        fun cleanDownloadCache()
    }


    /**
     * About section. Its state is a plain AppVersionState, not a flow, so reading it gives a
     * snapshot with no change notifications.
     */
    interface About {
        val state: AppVersionState
        fun onLinkClick(type: String)
        fun onShowLogFilesClick()
        fun onThirdPartyLinkClick()
    }

    /**
     * The environment details are a nullable flow, so consumers must cope with null until, or
     * unless, an AboutEnvironmentState is published.
     */
    interface AboutEnvironment {
        val state: StateFlow<AboutEnvironmentState?>
    }

    /**
     * Combined state for the whole screen. Each section slot inside it may be null independently
     * of the section properties below.
     */
    val state: StateFlow<SettingsViewState>

    fun onTabSwitch(tabId: UITab, generator: UIGenerator)

    fun onShowLogFilesClick()

    /**
     * about, accounts, appearance and internal are nullable, so a caller must cope with those
     * sections being absent. tools, proxy and advanced are always present.
     */
    val about: About?

    val accounts: Accounts?

    val appearance: Appearance?

    val tools: Tools

    val proxy: Proxy

    val advanced: Advanced

    val internal: Internal?
}
