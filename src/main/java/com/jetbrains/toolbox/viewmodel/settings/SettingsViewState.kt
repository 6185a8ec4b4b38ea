/*
 * Defines the read-only snapshot types that settings view models publish. A root state holds one
 * optional slot per section, with nested data classes for accounts, appearance, tools, proxy,
 * advanced and internal settings. Settings that can be locked are wrapped in LockableValue, which
 * toLockableValue builds from network DTOs. Nullable fields let a snapshot leave out a whole
 * section or a single setting. Sealed hierarchies model account status and proxy connection
 * status, so a when over them can be checked for completeness.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LockableValueDto
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.openssh.SshExecutable
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.settings.ToolFeedSource
import kotlin.time.Duration
import org.tinylog.Level

/**
 * Copies the value and the lock flag across unchanged. The T : Any bound means the DTO's value
 * type is non-nullable, so the result never wraps a nullable type parameter.
 */
fun <T : Any> LockableValueDto<T>.toLockableValue(): LockableValue<T> {
    return LockableValue(value, isLocked)
}


/**
 * Only title is required and every section slot is nullable. As a data class, its equality,
 * hashCode and copy cover all eight properties, so replacing one section gives an unequal state.
 */
data class SettingsViewState(
    val title: LocalizableString,
    val accounts: Accounts?,
    val appearance: Appearance?,
    val tools: Tools?,
    val proxy: Proxy?,
    val advanced: Advanced?,
    val internal: Internal?,
    val aboutEnvironment: AboutEnvironmentState?,
) {
    /**
     * Either account kind may be null, so a state can show a JetBrains account, an enterprise,
     * both or neither.
     */
    data class Accounts(
        val jetBrainsAccount: JetBrainsAccount?,
        val enterprise: Enterprise?,
    )

    /**
     * Being sealed, a when over this interface must cover Troubleshooting, LoggedOut, LoggingIn
     * and LoggedIn. Only LoggedIn carries account data.
     */
    sealed interface JetBrainsAccount {

        data object Troubleshooting : JetBrainsAccount
        data object LoggedOut : JetBrainsAccount
        data object LoggingIn : JetBrainsAccount
        /**
         * allEmails is one String rather than a list, unlike the single-address email field.
         */
        data class LoggedIn(
            val id: String,
            val fullName: String,
            val email: String,
            val allEmails: String,
        ) : JetBrainsAccount

    }

    /**
     * account and companyLogoUrl may be null, but companyName, tbeServerUrl and showLeaveButton
     * are always present.
     */
    data class Enterprise(
        val account: Account?,
        val companyLogoUrl: String?,
        val companyName: String,
        val tbeServerUrl: String,
        val showLeaveButton: Boolean,
    ) {
        /**
         * email is nullable here, whereas LoggedIn.email in JetBrainsAccount is not.
         */
        data class Account(
            val id: String,
            val fullName: String,
            val email: String?,
        )
    }

    /**
     * The available* lists hold the choices for the matching selected fields.
     * updateAppAutomatically and anonymousStatistics are LockableValue, so their lock state
     * travels with them. startMenuShortcut and hotkey may be null.
     */
    data class Appearance(
        val updateQuality: ApplicationQuality,
        val supportedLanguages: List<UILanguage>,
        val language: UILanguage,
        val region: UIRegion,
        val availableThemes: List<Theme>,
        val theme: Theme,
        val autostart: Boolean,
        val startMenuShortcut: Boolean?,
        val updateAppAutomatically: LockableValue<Boolean>,
        val anonymousStatistics: LockableValue<Boolean>,
        val hotkey: String?,
        val backgroundEffects: BackgroundEffects,
        val availableScales: List<Float>,
        val scale: Float,
    )

    /**
     * Every toggle is nullable, and updateAllAutomatically is also lockable. diskUsage,
     * filePickerAvailable and hasFrontendTools are always present.
     */
    data class Tools(
        val updateAllAutomatically: LockableValue<Boolean>?,
        val createStartMenuShortcuts: Boolean?,
        val createFileAssociations: Boolean?,
        val generateShellScripts: Boolean?,
        val instantRollback: Boolean?,
        val diskUsage: DiskUsage,
        val installLocation: Location?,
        val filePickerAvailable: Boolean,
        val shellLaunchersLocation: Location?,
        val hasFrontendTools: Boolean,
    )

    /**
     * Keeps the current value beside its default, so both can be shown or compared without another
     * lookup.
     */
    data class Location(
        val value: String,
        val defaultValue: String
    )

    /**
     * Pairs three FileSize measurements with boolean flags. downloadCacheSize and
     * isDownloadCacheEmpty are kept as separate fields.
     */
    data class DiskUsage(
        val cleaningDownloadCache: Boolean,
        val removingPreviousVersions: Boolean,
        val hasLeftovers: Boolean,
        val leftoversSize: FileSize,

        val downloadCacheSize: FileSize,
        val isDownloadCacheEmpty: Boolean,
        val backupsSize: FileSize,
    )


    /**
     * port is a String, as the Proxy view model passes it. username and password may be null.
     * status holds the latest ConnectionStatus of the proxy check.
     */
    data class Proxy(
        val availableTypes: List<Type>,
        val type: Type,
        val configurationUrl: String,
        val host: String,
        val port: String,
        val username: String?,
        val password: String?,
        val enabled: Boolean,
        val systemProxySettingsAvailable: Boolean,
        val status: ConnectionStatus
    ) {
        // Each constant wraps a LocalizableString made with trl. localize renders it through the
        // supplied I18n, so the label text depends on that I18n instance.
        enum class Type(private val string: LocalizableString) {
            System(trl("System settings")),
            Automatic(trl("Automatic")),
            HTTP(trl("HTTP")),
            SOCKS(trl("SOCKS")),
            Disabled(trl("Disable"));

            fun localize(i18n: I18n): String = string.localize(i18n)
        }
        // Sealed with four cases, so a when over it can be exhaustive. Only Failure carries data,
        // a LocalizableString message.
        sealed class ConnectionStatus {
            data object NotChecked : ConnectionStatus()
            data object Connecting : ConnectionStatus()
            data object Valid : ConnectionStatus()
            data class Failure(val message: LocalizableString) : ConnectionStatus()

        }
    }

    /**
     * loggingLevel and httpLoggingVerbosity are always set, along with their option lists.
     * sshExecutableLocations is a nullable list, so absence and emptiness are distinct states.
     */
    data class Advanced(
        val showInstalledBuild: Boolean?,
        val allowPatches: Boolean?,
        val submitExceptionsAutomatically: Boolean?,
        val additionalHeaderName: String?,
        val additionalHeaderValue: String?,
        val loggingLevel: Level,
        val availableLoggingLevels: List<Level>,
        val graphicsApi: GraphicsApi?,
        val httpLoggingVerbosity: HttpLoggingVerbosity,
        val availableHttpLoggingVerbosity: List<HttpLoggingVerbosity>,
        val userSelectedSshExecutable: SshExecutable?,
        val sshExecutableLocations: List<SshExecutable>?,
    )

    /**
     * Every field is nullable, so an Internal snapshot may carry any subset of these settings.
     */
    data class Internal(
        val welcome: Boolean?,
        val showHiddenTools: Boolean?,
        val gateway: Boolean?,
        val enableDevcontainersIntegration: Boolean?,
        val showAiChat: Boolean?,
        val browserIntegration: Boolean?,
        val isStatisticsEnabled: Boolean?,
        val frameFreezeDetectEnabled: Boolean?,
        val additionalLatency: Duration?,
        val showBandwidthUsage: Boolean?,
        val logTransportMetrics: Boolean?,
        val multiWindowMode: Boolean?,
        val aiChatHotkey: String?,
        val newEnvironmentFormBusyExtensionTime: Duration?,
        val stagingAsFeedSourceAllowed: Boolean?,
        val toolFeedSource: ToolFeedSource?,
        val toolFeedPath: String?,
        val toolFeedUrl: String?,
        val advancedIDEDirectoryManagementEnabled: Boolean?,
        val enableLicenseUI: Boolean?,
        val useModernClientConnectionFlow: Boolean?,
        val useSymmetricalAnimatedBorderStyle: Boolean?,
        val pluginsSource: MarketplaceInstance?,
        val enableJbidesRdIntegration: Boolean?,
        val detectToolsFreezes: Boolean?
    )
}
