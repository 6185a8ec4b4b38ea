/*
 * Runs test-access commands against the running application. `execute` wraps a dispatcher that
 * sends each TbeAccessCommand either to a local handler or to the remote-dev and CodeCanvas
 * executors, and turns anything thrown into a Failed result. Local handlers read the current
 * values of injected state flows (available tools, the tool manager's channel model and states,
 * accounts, enterprise config and UI state) and then trigger actions on the services that own
 * them. Install, uninstall, update, downgrade, reset, refresh and logout go on to suspend on the
 * matching flow until it reaches a settled state, so the command returns only after its effect can
 * be seen. Channels are found by matching an IdeId against the tool id of each model entry,
 * through findChannelInfo or findInstalledIde.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.getEnterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.enterprise.isAdminLevelConfig
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.intellij.vmoptions.getVmoptionsPath
import com.jetbrains.toolbox.log.LogFlusher
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialog
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.tbe.test.access.api.AccountData
import com.jetbrains.toolbox.tbe.test.access.api.Connection
import com.jetbrains.toolbox.tbe.test.access.api.EnterpriseAccount
import com.jetbrains.toolbox.tbe.test.access.api.GlobalState
import com.jetbrains.toolbox.tbe.test.access.api.Ide
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult.Failed
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult.Ok
import com.jetbrains.toolbox.tbe.test.access.api.VersionInfo
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.yield
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.tinylog.kotlin.Logger

// Services used by the test command executor, resolved lazily through Koin.
class TbeTestCommandExecutor : KoinComponent {
    private val endUserAgreementManager: EndUserAgreementManager by inject()
    private val storageManager: StorageManager by inject()
    private val availableToolProvider: AvailableToolProvider by inject()
    private val toolManager: ToolManager by inject()
    private val accountManager: AccountManager by inject()
    /**
     * Enterprise config as seen by executeJoinTBE and executeAwaitJoinTBE; executeLeaveTbe uses
     * enterpriseConfigManager, which is injected by the same type.
     */
    private val configManager: EnterpriseConfigManager by inject()
    private val invitationManager: EnterpriseInvitationManager by inject()
    private val urlHandler: UrlHandler by inject()
    /**
     * Its state is read by executeGetAppState, and the inline awaitUIState suspends on it.
     */
    internal val uiGlobalState: UIGlobalState by inject()
    private val windowManager: WindowManager by inject()
    private val toolLauncher: ToolLauncher by inject()
    private val enterpriseConfigManager: EnterpriseConfigManager by inject()
    private val applicationsRefresher: ApplicationsRefresher by inject()
    private val exitTrigger: ExitTrigger by inject()
    /**
     * Receives the remote-dev commands, and also supplies the environment and remote channel
     * lookups used by executeIsRemoteToolRunning.
     */
    private val remoteDevCommandExecutor: RemoteDevCommandExecutor by inject()
    private val versionUpdateDialogProvider: ToolboxVersionUpdateDialogProvider by inject()
    /**
     * Holds the links that arrived through the protocol handler, which GetHandledUrls reports.
     */
    private val testJetBrainsProtocolHandler: TestJetBrainsProtocolHandler by inject()
    private val intellijDirsPathResolver: IntellijDirectoriesPathResolver by inject()
    private val toolRunningStatusChecker: ToolRunningStatusChecker by inject()
    private val discoveryService: DiscoveryService by inject()

    /**
     * Used only by executeIsRemoteToolRunning to map an environment and a remote channel to a
     * client connection.
     */
    private val connectionTracker by inject<ClientConnectionTracker>()
    private val settingsManager by inject<SettingsManager>()
    private val diskUsageManager by inject<DiskUsageManager>()
    private val licenseAgreementManager by inject<LicenseAgreementManager>()
    private val pluginManager by inject<PluginManager>()
    /**
     * Receives every CodeCanvas command unchanged, and its result is passed straight back.
     */
    private val codeCanvasCommandExecutor by inject<CodeCanvasCommandExecutor>()

    /**
     * Public entry point. It logs the command and runs it, and any Throwable raised by a handler
     * becomes Failed with the exception message, or "failed to execute" when the message is null.
     */
    suspend fun execute(command: TbeAccessCommand): TbeAccessCommandResult {
        Logger.debug("execute command: $command")
        return try {
            executeCommand(command)
        } catch (t: Throwable) {
            Logger.warn(t, "failed to execute command")
            TbeAccessCommandResult.Failed(t.message ?: "failed to execute")
        }
    }

    // Maps each incoming access command to the handler that runs it and returns its result.
    private suspend fun executeCommand(command: TbeAccessCommand): TbeAccessCommandResult =
        when (command) {
            // Touches no service, so an Ok answer only shows that the executor is reachable and
            // dispatching.
            TbeAccessCommand.Healthcheck -> {
                TbeAccessCommandResult.Ok
            }

            TbeAccessCommand.CompleteTechnicalOnboarding -> {
                executeCompleteTechnicalOnboarding()
            }

            TbeAccessCommand.ListIdes -> {
                executeListIdes()
            }

            is TbeAccessCommand.ListIdeVersions -> {
                executeListIdeVersions(command.id)
            }

            TbeAccessCommand.ListInstalledIdes -> {
                executeListInstalledIdes()
            }

            TbeAccessCommand.JoinTBE -> {
                executeJoinTBE()
            }

            TbeAccessCommand.AwaitJoinTBE -> {
                executeAwaitJoinTBE()
            }

            is TbeAccessCommand.InstallIde -> {
                executeInstallIde(command.id, command.version)
            }

            TbeAccessCommand.CheckIfJoinedTBE -> {
                executeCheckIfJoinedTBE()
            }

            is TbeAccessCommand.RunIde -> {
                executeRunIde(command.id)
            }

            is TbeAccessCommand.UninstallIde -> {
                executeUninstallIde(command.id)
            }

            TbeAccessCommand.LeaveTbe -> {
                executeLeaveTbe()
            }

            is TbeAccessCommand.CheckIfUpdateAvailable -> {
                executeCheckIfUpdateAvailable(command.id)
            }

            is TbeAccessCommand.Update -> {
                executeUpdate(command.id)
            }

            is TbeAccessCommand.ChangeIdeUpdateQuality -> {
                executeChangeIdeUpdateQuality(command)
            }

            is TbeAccessCommand.CheckIfDowngradeAvailable -> {
                executeCheckIfDowngradeAvailable(command.id)
            }

            is TbeAccessCommand.Downgrade -> {
                executeDowngrade(command.id)
            }

            TbeAccessCommand.CheckForUpdates -> {
                executeCheckForUpdates()
            }

            is TbeAccessCommand.ResetSettings -> {
                executeResetSettings(command.id)
            }

            TbeAccessCommand.GetAppState -> {
                executeGetAppState()
            }

            TbeAccessCommand.ExitToolbox -> {
                executeExitToolbox()
            }

            TbeAccessCommand.CheckIfToolboxVersionRestricted -> {
                executeCheckIfToolboxVersionRestricted()
            }

            is TbeAccessCommand.GetInstalledIdeInfo -> {
                // The installed-IDE details come from findLocalToolInfo, which returns either
                // LocalToolInfo or a Failed result.
                findLocalToolInfo(command.id)
            }

            is TbeAccessCommand.Login -> {
                executeLogin(command.accountData)
            }

            TbeAccessCommand.Logout -> {
                executeLogout()
            }

            is TbeAccessCommand.AuthorizeOnAgent -> {
                // The remote-dev commands below pass their connection and arguments to
                // remoteDevCommandExecutor, whose result is returned as is.
                remoteDevCommandExecutor.authorizeOnAgent(
                    command.connection, command.accountData
                )
            }

            is TbeAccessCommand.InstallRemoteIde -> {
                remoteDevCommandExecutor.installRemoteTool(
                    command.connection, command.ideId
                )
            }

            is TbeAccessCommand.RunIdeInRemoteDev -> {
                remoteDevCommandExecutor.runIdeInRemoteDevMode(
                    command.connection, command.ideId, command.projectPath
                )
            }

            is TbeAccessCommand.CreateRemoteSshEnvironment -> {
                remoteDevCommandExecutor.createEnvironment(command.connection)
            }

            is TbeAccessCommand.CollectRemoteLogs -> {
                remoteDevCommandExecutor.collectLogs(command.connection, command.backendChannelId)
            }

            TbeAccessCommand.ShowWindow -> {
                executeShowWindow()
            }

            TbeAccessCommand.HideWindow -> {
                executeHideWindow()
            }

            TbeAccessCommand.GetHandledUrls -> {
                executeGetHandledUrls()
            }

            is TbeAccessCommand.IsLocalToolRunning -> {
                // The local check inspects the process on this machine; the remote variant asks
                // the remote agent and the IDE's discovery status.
                executeIsLocalToolRunning(command.id)
            }

            is TbeAccessCommand.IsRemoteToolRunning -> {
                executeIsRemoteToolRunning(command.connection, command.id)
            }

            is TbeAccessCommand.UpdateToolbox -> {
                executeToolboxUpdate(command.feedSource, command.feedUrl, command.updateFilter)
            }

            TbeAccessCommand.GetToolboxInfo -> {
                executeGetToolboxInfo()
            }

            is TbeAccessCommand.GetUserPreferences -> {
                executeGetUserPreferences(command.path, command.key)
            }

            TbeAccessCommand.GetUserAgreementConfig -> {
                executeGetUserAgreementConfig()
            }

            TbeAccessCommand.GetUserAgreement -> {
                executeGetUserAgreementInfo()
            }

            is TbeAccessCommand.UpdateUserAgreement -> {
                executeUpdateUserAgreement(command.agreement)
            }

            is TbeAccessCommand.EnableStatistics -> {
                executeEnableStatistics(command.enabled)
            }

            is TbeAccessCommand.CleanUpDownloadCache -> {
                // After cleanup the handler reports the remaining cache size rather than a plain
                // Ok.
                cleanUpDownloadCache(command.force)
            }

            is TbeAccessCommand.GetDownloadCacheSize -> {
                getDownloadCacheSize()
            }

            is TbeAccessCommand.GetInstalledPlugins -> {
                executeGetInstalledPlugins()
            }

            TbeAccessCommand.ForceLogsFlush -> {
                executeForceLogsFlush()
            }

            is TbeAccessCommand.GetCodeCanvasLoginUrl -> {
                // The CodeCanvas commands below are passed straight to codeCanvasCommandExecutor.
                codeCanvasCommandExecutor.initiateLogin(command.host)
            }

            is TbeAccessCommand.IsCodeCanvasPluginAuthorized -> {
                codeCanvasCommandExecutor.isPluginAuthorized()
            }

            is TbeAccessCommand.CreateCodeCanvasDevEnv -> {
                codeCanvasCommandExecutor.createDevEnvironment(command.templateId)
            }

            is TbeAccessCommand.QueryCodeCanvasDevEnvStatus -> {
                codeCanvasCommandExecutor.queryDevEnvStatus(command.devEnvId)
            }

            is TbeAccessCommand.StopCodeCanvasDevEnv -> {
                codeCanvasCommandExecutor.stopDevEnvironment(command.devEnvId)
            }

            is TbeAccessCommand.DeleteCodeCanvasDevEnv -> {
                codeCanvasCommandExecutor.deleteDevEnvironment(command.devEnvId)
            }

            is TbeAccessCommand.InstallCodeCanvasFrontend -> {
                codeCanvasCommandExecutor.installFrontEnd(command.devEnvId, command.remoteDevToolInfo)
            }

            is TbeAccessCommand.GetCodeCanvasSshConnectionCommand -> {
                codeCanvasCommandExecutor.getSshConnectionCommand(command.devEnvId)
            }

            is TbeAccessCommand.GetCodeCanvasSshKeys -> {
                codeCanvasCommandExecutor.getSshKeys(command.devEnvId)
            }

            is TbeAccessCommand.OpenCodeCanvasFrontend -> {
                codeCanvasCommandExecutor.runAfterCreationHandle(command.devEnvId, command.remoteDevToolInfo)
            }

            is TbeAccessCommand.CollectCodeCanvasRemoteLogs -> {
                codeCanvasCommandExecutor.collectRemoteLogs(command.devEnvId, command.backendChannelId)
            }
        }

    /**
     * Suspends until the plugin manager has finished its initial loading, so the list is not taken
     * from a half-loaded map. It then reports the readable form of each installed plugin value.
     */
    private suspend fun executeGetInstalledPlugins(): TbeAccessCommandResult {
        pluginManager.awaitInitialLoading()
        return TbeAccessCommandResult.ListOfStrings(
            pluginManager.alreadyInstalledPlugins.value.values.map { it.readable }
        )
    }

    /**
     * Each link recorded by the test protocol handler is returned as its string form, in the
     * handler's order.
     */
    private fun executeGetHandledUrls(): TbeAccessCommandResult {
        return TbeAccessCommandResult.ListOfStrings(
            testJetBrainsProtocolHandler.arrivedLinks.map { it.toString() }
        )
    }

    private fun executeCompleteTechnicalOnboarding(): TbeAccessCommandResult {
        // Atomically replaces the stored state with a copy whose onboarding is finished; the other
        // storage fields are kept.
        storageManager.storage.update { it.copy(onboarding = Onboarding.finished) }
        return TbeAccessCommandResult.Ok
    }

    /**
     * The raw lastAccepted value is wrapped in BuildNumber so that it matches the result type.
     */
    private fun executeGetUserAgreementInfo(): TbeAccessCommandResult {
        return TbeAccessCommandResult.EndUserAgreement(
            accepted = endUserAgreementManager.accepted,
            lastAccepted = BuildNumber(endUserAgreementManager.lastAccepted)
        )
    }

    /**
     * This is a partial update: a null field leaves the stored value unchanged. For example,
     * accepted=true with lastAccepted=null sets only the accepted flag.
     */
    private fun executeUpdateUserAgreement(agreementUpdate: TbeAccessCommandResult.EndUserAgreement): TbeAccessCommandResult {
        agreementUpdate.accepted?.let { endUserAgreementManager.accepted = it }
        agreementUpdate.lastAccepted?.let { endUserAgreementManager.lastAccepted = it.value }
        return TbeAccessCommandResult.Ok
    }

    /**
     * Joining checks three preconditions in order: no admin-level config, no machine config at
     * all, and no active enterprise account. It then waits for the UI to offer a candidate config,
     * validates the link, accepts the config and opens the enterprise login URL.
     */
    suspend fun executeJoinTBE(): TbeAccessCommandResult {

        val currentConfig = configManager.config.value
        // The admin check runs before the null check so that an admin config gets its own message;
        // any other existing config fails with its server URL below.
        if (currentConfig.isAdminLevelConfig()) {
            return TbeAccessCommandResult.Failed("Admin machine config exists in the file system.")
        }
        if (currentConfig != null) {
            val currentServers = configManager.config.value?.machineConfig?.tbeServerUrl
            return TbeAccessCommandResult.Failed(
                "Machine config already exists for serverUrl=${currentServers}"
            )
        }

        val enterpriseAccountProvider = accountManager.enterprise
        if (enterpriseAccountProvider.activeAccount.value != null) {
            return TbeAccessCommandResult.Failed("Enterprise account already exists.")
        }

        // Suspends until the global UI state is a CandidateEnterpriseConfig modal. A matching
        // current state ends the wait at once; otherwise the command blocks until one appears.
        val uiStateResult = awaitUIState<UIModalState.CandidateEnterpriseConfig>()

        val configUrl = uiStateResult.configUrl

        // A link that can't be read or validated yields null, and the command fails without
        // changing any config.
        val enterpriseConfigLink = invitationManager.readAndValidate(configUrl)
            ?: return TbeAccessCommandResult.Failed(
                "Cannot read and validate machine config from $configUrl"
            )

        // Order: the config is accepted first, then the invitation is closed, and only then is the
        // login URL built from the accepted config and opened.
        configManager.acceptConfigFromLink(enterpriseConfigLink)
        invitationManager.done()
        urlHandler.openUrl(enterpriseAccountProvider.initiateLogin(enterpriseConfigLink.config))
        return TbeAccessCommandResult.Ok
    }

    /**
     * Requires a machine config. It then waits for an active enterprise account, and after that
     * for the first refresh status that is not Refreshing; a status already present that is not
     * Refreshing ends the wait immediately.
     */
    private suspend fun executeAwaitJoinTBE(): TbeAccessCommandResult {
        if (configManager.config.value == null) {
            return TbeAccessCommandResult.Failed("Machine config does not exist.")
        }

        // wait until an enterprise account is active
        accountManager.enterprise.activeAccount.filterNotNull().first()

        val refreshResult = applicationsRefresher.status
            .filter { it !is ApplicationsRefreshStatus.Refreshing }.first() // ignore in-progress statuses

        // Only a Failed refresh status makes the command fail; any other settled status counts as
        // joined.
        return if (refreshResult is ApplicationsRefreshStatus.Failed) {
            TbeAccessCommandResult.Failed(
                "Refresh failed with ${refreshResult.error}."
            )
        } else TbeAccessCommandResult.Ok
    }

    /**
     * Only an UnsupportedVersion dialog counts as restricted; any other dialog value, including
     * none, gives Ok.
     */
    private fun executeCheckIfToolboxVersionRestricted(): TbeAccessCommandResult =
        when (versionUpdateDialogProvider.dialog.value) {
            is ToolboxVersionUpdateDialog.UnsupportedVersion -> {
                TbeAccessCommandResult.Failed("Version dialog is not empty.")
            }

            else -> {
                TbeAccessCommandResult.Ok
            }
        }

    private fun executeListIdes(): TbeAccessCommandResult {
        // There is one Ide per available tool, with its id taken from the tool's applicationType
        // value.
        val ides = availableToolProvider.state.value.tools
            .values.map {
                Ide(
                    id = IdeId(it.tool.applicationType.value),
                    name = it.tool.name
                )
            }
        Logger.debug("listIdes: ${ides.joinToString()}")
        return TbeAccessCommandResult.AvailableIdes(ides)
    }

    private fun executeListIdeVersions(ide: IdeId): TbeAccessCommandResult {
        Logger.debug("list versions: ${ide}")

        val tools = availableToolProvider.state.value.tools
        // Matches the requested id against applicationType, the same key that executeListIdes
        // reports, and takes the first match.
        val toolWithVersions = tools.values.find { it.tool.applicationType.value == ide.id }
        return if (toolWithVersions != null) {
            // Versions keep the provider's order and carry their quality name and order, so the
            // caller can sort or filter by quality.
            val versions = toolWithVersions.versions.map { version ->
                VersionInfo(
                    name = version.version.name,
                    qualityName = version.version.quality.name,
                    qualityOrder = version.version.quality.order
                )
            }
            Logger.debug("list versions: ${ide} = ${versions}")
            TbeAccessCommandResult.IdeVersions(versions)
        } else {
            Logger.warn("ide ${ide} not found. Available ides: ${tools.values.map { it.tool.applicationType.value }}")
            TbeAccessCommandResult.Failed(ide.notFound())
        }
    }

    private fun executeListInstalledIdes(): TbeAccessCommandResult {
        // Only channels currently in Idle are reported. Channels that are busy (installing,
        // updating and so on) or in any other state are left out of the list.
        val installed = toolManager.model.value.mapNotNull { (_, state) ->
            when (state) {
                is ChannelState.Idle -> {
                    val tool = state.tool
                    Ide(
                        id = IdeId(tool.toolId.value),
                        name = tool.toolName
                    )
                }

                else -> null
            }
        }
        return TbeAccessCommandResult.InstalledIdes(installed)
    }

    /**
     * A null version selects the tool's stable build; otherwise the newest build carrying that
     * version name is chosen. An unknown tool or version leaves build null and fails with the
     * not-found message.
     */
    private suspend fun executeInstallIde(ideId: IdeId, version: String?): TbeAccessCommandResult {
        Logger.debug("install: ${ideId} version ${version}")
        val toolWithVersions = availableToolProvider.state.value.tools.values.find { it.tool.applicationType.value == ideId.id }
        val build = if (version == null) {
            toolWithVersions?.stableToolBuild
        } else {
            toolWithVersions?.let {
                it.latestBuildForVersion(version)
            }
        }

        if (build != null) {
            Logger.debug("install build: ${build}")
            Logger.debug("Checking if tools has license agreement")
            // When the tool declares a license agreement, it is accepted before the installation
            // is started.
            toolWithVersions?.tool?.licenseAgreement?.let {
                Logger.debug("License agreement found")
                licenseAgreementManager.acceptLicenseAgreement(it)
            }
            // install returns the channel it created, and that channel's state flow is then looked
            // up to follow its progress.
            val channelId = toolManager.install(build)
            val channelFlow = toolManager.state[channelId]
            if (channelFlow != null) {
                // Wait for the first settled state (Idle, or a terminal one) and map it to the
                // install outcome; the preparing and installing states before it are skipped.
                val isInstalled = channelFlow.finalState() is ChannelState.Idle

                return if (isInstalled) {
                    TbeAccessCommandResult.Ok
                } else {
                    TbeAccessCommandResult.Failed("Can't install ${ideId}.")
                }
            } else {
                return TbeAccessCommandResult.Failed("Can't get channelState.")
            }
        } else {
            Logger.warn("ide ${ideId} or build for version ${version} not found")
            return TbeAccessCommandResult.Failed(ideId.notFound())
        }
    }

    /**
     * Ok is returned when the enterprise provider has no auth state; any non-null auth state is
     * reported as a failure that includes its value.
     */
    private fun executeCheckIfJoinedTBE():TbeAccessCommandResult {
        val accountManager = accountManager
        val enterpriseState = accountManager.getEnterprise().authState.value
        return if (enterpriseState == null) {
            TbeAccessCommandResult.Ok
        } else {
            TbeAccessCommandResult.Failed("authState=${enterpriseState}")
        }
    }

    /**
     * Launches the matched channel and awaits the launcher's deferred. The deferred's value is
     * discarded, so Ok means the launch finished without throwing, and an exception propagates to
     * execute.
     */
    private suspend fun executeRunIde(request: IdeId): TbeAccessCommandResult {
        val channelId = toolManager.findInstalledIde(request)?.key
        return if (channelId != null) {
            val toolLauncher = toolLauncher
            val resultDeferred = toolLauncher.launchTool(channelId)
            resultDeferred.await()
            TbeAccessCommandResult.Ok
        } else {
            TbeAccessCommandResult.Failed(request.notFound())
        }
    }



    /**
     * Uninstalls the matched channel and waits for its state to settle; success requires
     * ChannelState.Uninstalled, and any other settled state fails.
     */
    private suspend fun executeUninstallIde(ideId: IdeId): TbeAccessCommandResult {
        val installedIde = toolManager.findInstalledIde(ideId)

        if (installedIde != null) {
            val channelId = installedIde.key
            val channelState = toolManager.state[channelId]
                ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
            val isUninstalled = coroutineScope {
                // Subscribe before uninstalling so the state change is not missed.
                val finalState = async(start = CoroutineStart.UNDISPATCHED) {
                    // The current Idle state is skipped first, because finalState would otherwise
                    // accept it at once, before the uninstall had any effect.
                    channelState.dropWhile { it is ChannelState.Idle }.finalState()
                }

                // This is called only after the UNDISPATCHED async above has started collecting,
                // so the first state change caused here is observed.
                toolManager.uninstall(channelId)

                finalState.await() is ChannelState.Uninstalled
            }

            if (isUninstalled) return Ok else return TbeAccessCommandResult.Failed(
                "Can't uninstall ${ideId}."
            )
        } else {
            return TbeAccessCommandResult.Failed(ideId.notFound())

        }

    }

    /**
     * Logs out every enterprise account in the current snapshot, leaves the organization, and then
     * suspends until the account list is empty.
     */
    private suspend fun executeLeaveTbe(): TbeAccessCommandResult {
        accountManager.enterprise.accounts.value.forEach {
            accountManager.enterprise.logout(it.id)
        }
        enterpriseConfigManager.leaveOrganization()

        accountManager.enterprise.accounts.filter { it.isEmpty() }.first()
        // Lets other coroutines on the same dispatcher run once before the result is returned.
        yield()
        return TbeAccessCommandResult.Ok
    }

    /**
     * Suspends until the channel is Idle, so a channel that is busy is waited for rather than
     * rejected. Ok then means that the idle state offers an update.
     */
    private suspend fun executeCheckIfUpdateAvailable(ideId: IdeId): TbeAccessCommandResult {
        val channelInfo = findChannelInfo(ideId)
        val channelState = channelInfo?.id?.let { idChannel ->
            toolManager.state[idChannel]
        } ?: return TbeAccessCommandResult.Failed(
            "Can't get channelState."
        )

        val state = channelState.filterIsInstance<ChannelState.Idle>().first()

        return if (state.changeOptions.update != null) {
            Ok
        } else {
            TbeAccessCommandResult.Failed("no update for $ideId")
        }
    }

    private suspend fun executeUpdate(ideId: IdeId): TbeAccessCommandResult {
        val channelInfo = findChannelInfo(ideId)
        // The offered update is read from the model snapshot; it supplies the target build id that
        // the final state is checked against.
        val update = channelInfo?.state?.changeOptions?.update

        if (channelInfo != null && update != null) {
            // The update is started before the state flow is looked up, so a missing flow fails
            // the command after the update has already been requested.
            toolManager.update(channelInfo.id)

            val state = toolManager.state[channelInfo.id]
                ?: return TbeAccessCommandResult.Failed(
                    "Can't get channelState."
                )

            /**
             * lets just wait while state not minute instance of ChannelState.Updating.
             * during update channel state is [ChannelState.Updating] and goes into it's internal state machine,
             * we need to track it's changes, but in general case it fails into Idle state,
             * because version has not changed, so it doesn't suit
             */
            state.filterNotNull().dropWhile { it !is ChannelState.HasTargetBuild }.filter { it !is ChannelState.HasTargetBuild }.first().let {
                // Success requires the installed build to equal the offered one. For example, if
                // build X was offered and the channel settles with build X, the result is Ok; if
                // it falls back to Idle with the old build, the result is Failed.
                return if (it.tool.buildNumber == update.build.build.id) Ok else TbeAccessCommandResult.Failed(
                    "Can't update ${ideId}."
                )
            }
        } else {
            return TbeAccessCommandResult.Failed("no update for $ideId")
        }
    }


    /**
     * Only the channel's updateFilter is replaced, and its other settings are copied unchanged; an
     * unknown id fails without touching any channel.
     */
    private fun executeChangeIdeUpdateQuality(update: TbeAccessCommand.ChangeIdeUpdateQuality): TbeAccessCommandResult = findChannelInfo(update.id)
        ?.let { channel ->
            toolManager.changeChannelSettings(channel.id) { settings ->
                settings.copy(updateFilter = update.updateFilter)
            }
            Ok
        }
        ?: Failed("can't find ${update.id}")

    // The channel state flow is looked up even when no channel matches the id
    private suspend fun executeCheckIfDowngradeAvailable(id: IdeId): TbeAccessCommandResult =
        toolManager.state[findChannelInfo(id)?.id]
            ?.filterIsInstance<ChannelState.Idle>()
            ?.first()
            ?.let { state ->
                if (state.changeOptions.downgrade != null) {
                    Ok
                }
                else {
                    Failed("no downgrade for $id")
                }
            }
            ?: Failed("Can't get channelState.")

    /**
     * Reads the offered downgrade from the model snapshot and starts it. It then skips the current
     * Idle state and the intermediate states, and checks the first Idle or Terminal state against
     * the offered build.
     */
    private suspend fun executeDowngrade(id: IdeId): TbeAccessCommandResult = findChannelInfo(id)
        ?.let { channelInfo ->
            channelInfo.state.changeOptions?.downgrade?.let { downgrade ->
                toolManager.downgrade(channelInfo.id)
                // The first dropWhile removes the Idle state from before the downgrade; the second
                // waits until the channel has settled again.
                toolManager.state[channelInfo.id]
                    ?.dropWhile { it is ChannelState.Idle }
                    ?.dropWhile { !(it is ChannelState.Idle || it is ChannelState.Terminal) }
                    ?.filter { it is ChannelState.Idle || it is ChannelState.Terminal }
                    ?.first()
                    ?.let {
                        // Success means the installed build
                        // equals the build that was offered as the downgrade.
                        if (it.tool.buildNumber == downgrade.build.build.id) {
                            Ok
                        }
                        else {
                            Failed("Can't downgrade $id.")
                        }
                    }
                    ?: Failed("Can't get channelState.")
            }
            ?: Failed("no downgrade for $id")
        }
        ?: Failed("no downgrade for $id")

    /**
     * Schedules a user-requested refresh of the applications list, then suspends until a
     * FinishedSuccessfully or Failed status appears; Refreshing and other statuses are skipped.
     */
    private suspend fun executeCheckForUpdates(): TbeAccessCommandResult {
        Logger.info("Checking for updates ...")
        applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
        val checkResult = applicationsRefresher.status
            .dropWhile { it !is ApplicationsRefreshStatus.FinishedSuccessfully && it !is ApplicationsRefreshStatus.Failed }
            .filter { it is ApplicationsRefreshStatus.FinishedSuccessfully || it is ApplicationsRefreshStatus.Failed }
            .first()
        Logger.info("Check for updates is completed")

        if (checkResult is ApplicationsRefreshStatus.FinishedSuccessfully) {
            return Ok
        }
        else {
            return Failed("Refresh has failed.")
        }
    }


    /**
     * After requesting the reset, waits until the channel is Idle with nothing left to reset and
     * no pending update; the result is Ok once that state appears.
     */
    private suspend fun executeResetSettings(id: IdeId): TbeAccessCommandResult = findChannelInfo(id)
        ?.let { channelInfo ->
            toolManager.resetSettings(channelInfo.id)
            val channelState = toolManager.state[channelInfo.id] ?: return Failed("Can't get channelState.")
            channelState
                .dropWhile { !(it is ChannelState.Idle && !it.changeOptions.canReset && it.changeOptions.update == null) }
                .filter { it is ChannelState.Idle && !it.changeOptions.canReset && it.changeOptions.update == null }
                .first()
            Ok
        }
        ?: Failed("can't find $id")

    private fun executeGetAppState(): TbeAccessCommandResult {
        // The two modal states that tests act on are mapped to named values; any other state is
        // reported by its class name.
        val globalState = when (val global = uiGlobalState.state.value) {
            is UIModalState.Normal -> GlobalState.Normal
            is UIModalState.CandidateEnterpriseConfig -> GlobalState.CandidateEnterpriseConfig
            else -> GlobalState.Other(global::class.java.name)
        }

        // The active enterprise account is reduced to its name, email and server URL; it is null
        // when none is active.
        val activeAccount = accountManager.getEnterprise().activeAccount.value?.let { EnterpriseAccount(it.fullName, it.email, it.tbeServerUrl) }

        return TbeAccessCommandResult.AppState(globalState, activeAccount)
    }

    /**
     * exit is typed Nothing, so this handler never produces a result; an exception thrown by exit
     * still reaches the catch in execute.
     */
    private suspend fun executeExitToolbox(): Nothing {
        exitTrigger.exit("Exit is triggered via API")
    }


    /**
     * Looks up the channel by tool id and then reads its model entry. Details are given only for
     * an InstalledTool: the vmoptions path and config directory (each may be null), the install
     * directory and the build number.
     */
    private suspend fun findLocalToolInfo(id: IdeId): TbeAccessCommandResult {
        val info = findChannelInfo(id)
            ?: return TbeAccessCommandResult.Failed("can't find $id")
        val toolInfo = toolManager.model.value[info.id]
            ?: return TbeAccessCommandResult.Failed("Couldn't find meta for ${info.id}")
        val tool = toolInfo.tool
        return if (tool is InstalledTool) {
            val toolInstance = ToolInstance(toolInfo.channel, tool)

            // The channel's installationDirectory is deprecated, and the warning is suppressed
            // because this handler still reports it.
            @Suppress("DEPRECATION")
            val installInfo = toolInfo.channel.installationDirectory

            val configDir = intellijDirsPathResolver.resolveConfigurationDirectoryPath(toolInstance)
            val vmOptionsFile = toolInstance.getVmoptionsPath()

            TbeAccessCommandResult.LocalToolInfo(
                vmOptionsFile?.toFile()?.absolutePath,
                configDir?.toString(),
                installInfo.toFile().absolutePath,
                tool.buildNumber.toString()
            )
        } else {
            TbeAccessCommandResult.Failed("Tool in ${info.id} is not installed yet")
        }
    }

    /**
     * Builds test credentials from the account data, with jbaLogin used as both the user name and
     * the login, and passes them to the JBA provider. Ok is returned after that call, without
     * waiting for any account state.
     */
    private suspend fun executeLogin(accountData: AccountData): TbeAccessCommandResult.Ok {
        val testParams = AccountProvider.provideAccount(
            userName = accountData.jbaLogin,
            password = accountData.password,
            jbaLogin = accountData.jbaLogin,
            email = accountData.email
        )
        accountManager.jba.handleCredentials(testParams.account, testParams.authorization)
        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeLogout(): TbeAccessCommandResult {
        // Each JBA account in the current snapshot is logged out, and the command then suspends
        // until the account list is empty.
        accountManager.jba.accounts.value.forEach { account -> accountManager.jba.logout(account.id) }
        // Wait until every account is gone
        accountManager.jba.accounts.filter { it.isEmpty() }.first()
        // Logout also leaves TBE, which logs out the enterprise accounts and leaves the
        // organization; that call's result is not checked.
        executeLeaveTbe()
        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeShowWindow(): TbeAccessCommandResult {
        windowManager.showWindow()
        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeHideWindow(): TbeAccessCommandResult {
        windowManager.hideWindow()
        return TbeAccessCommandResult.Ok
    }

    /**
     * Scans a snapshot of the model and returns the first channel whose tool id equals the
     * requested id. The state is captured at lookup time, and null is returned when no channel
     * matches.
     */
    private fun findChannelInfo(id: IdeId): ChannelStateWithId? {
        for ((channelId, channelState) in toolManager.model.value.toList()) {
            if (channelState.tool.toolId.value == id.id) {
                return ChannelStateWithId(channelId, channelState)
            }
        }

        return null
    }

    // The first settled state: the channel is idle again or has reached a terminal state.
    private suspend fun Flow<State>.finalState(): State = first { it is ChannelState.Idle || it is ChannelState.Terminal }

    /**
     * Inline and reified so that filterIsInstance can test for T at runtime; it suspends until the
     * UI state is of type T.
     */
    private suspend inline fun <reified T : UIModalState> awaitUIState(): T = uiGlobalState.state.filterIsInstance<T>().first()

    private fun IdeId.notFound(): String = "can't find IDE with id ${this.id}"

    /**
     * Uses the same tool-id match as findChannelInfo but returns the map entry. It matches a
     * channel whatever its state, so a channel that is not Idle is found too.
     */
    private fun ToolManager.findInstalledIde(id: IdeId): Map.Entry<ChannelId, ChannelState>? {
        model.value.entries.forEach {
            val toolId = it.value.tool.toolId
            if (toolId.value == id.id) return it
        }
        return null
    }

    /**
     * Among the versions with that name, picks the entry whose latest build has the highest id;
     * for latest-build ids 5 and 7 it picks 7. It returns null when no version has that name.
     */
    fun ToolWithVersions.latestBuildForVersion(versionName: String): ToolBuild? {
        return versions.filter { it.version.name == versionName }
            .maxByOrNull { it.latestBuild.id }
            ?.let { ToolBuild(tool, it.version, it.latestBuild) }
    }

    /**
     * Pairs a channel id with the state snapshot taken by findChannelInfo; the state does not
     * follow later changes.
     */
    private class ChannelStateWithId(val id: ChannelId, val state: ChannelState)

    /**
     * Resolves the channel and its model entry, requires an InstalledTool, and then asks the
     * status checker whether that tool instance is running locally.
     */
    private fun executeIsLocalToolRunning(localIdeId: IdeId): TbeAccessCommandResult {
        val channelInfo = findChannelInfo(localIdeId) ?: return TbeAccessCommandResult.Failed("Can't find local $localIdeId")
        val processState = toolManager.model.value[channelInfo.id] ?: return TbeAccessCommandResult.Failed("Couldn't find meta for ${channelInfo.id}")
        val tool = processState.tool as? InstalledTool ?: return TbeAccessCommandResult.Failed("Tool in ${channelInfo.id} is not installed yet")
        val isRunning = toolRunningStatusChecker.isRunning(ToolInstance(processState.channel, tool))
        return TbeAccessCommandResult.Bool(isRunning)
    }

    // A remote tool counts as running only if its process is active and the IDE's UI thread responds.
    private suspend fun executeIsRemoteToolRunning(connection: Connection, ideId: IdeId): TbeAccessCommandResult {
        val env = remoteDevCommandExecutor.findEnvironment(connection)
        // Suspends until the environment exposes its first non-null API interface.
        val apiInterface = env.rawInterfaces.firstNotNull()
        val remoteChannelId = remoteDevCommandExecutor.findRemoteChannelId(apiInterface.remoteToolService, ideId)
        // Takes the first emitted process list and then its first element; an empty list throws,
        // and execute turns that into Failed.
        val toolProcessState = apiInterface.toolProcessService.getProcessesByChannelId(with(DtoMappers) { remoteChannelId.value.toRemote() }).first().first()
        val isActive = apiInterface.toolProcessService.getState(toolProcessState).first() is ToolProcessStateDto.ToolActiveDto
        // The IDE's responsiveness is checked through the client connection and its discovery
        // connection; if either lookup fails, the command fails instead of returning false.
        val clientConnectionHandler = connectionTracker.tryFindConnection(env.id, remoteChannelId.value)
            ?: return TbeAccessCommandResult.Failed("Can't find client connection handler for ${remoteChannelId.value}")
        val ideConnection = discoveryService.getIdeConnectionOrNull(clientConnectionHandler.httpContext)
            ?: return TbeAccessCommandResult.Failed("Can't find ide connection for ${remoteChannelId.value}")
        val ideStatus = discoveryService.ideStatus(ideConnection).first()
        return TbeAccessCommandResult.Bool(isActive && ideStatus.isUiThreadResponsive)
    }

  /**
   * Points the Toolbox update feed at a URL or a file and sets the update filter, then runs a
   * refresh. It polls once per second, up to 11 times, for an available Toolbox update, and then
   * starts updating the Toolbox channel.
   */
  private suspend fun executeToolboxUpdate(
    feedSource: ToolFeedSource,
    feedPath: String,
    updateFilter: UpdateFilter
  ): TbeAccessCommandResult {
    try {
      settingsManager.updateSettings { settings ->
        val newInternal = settings.internal.copy(
          toolFeedSource = feedSource,
          toolFeedUrl = if (feedSource == ToolFeedSource.URL) feedPath else null,
          toolFeedFilePath = if (feedSource == ToolFeedSource.FILE) feedPath else null,
        )
        val newUpdateSettings = settings.update.copy(filter = updateFilter)
        val newSettings = settings.copy(internal = newInternal, update = newUpdateSettings)
        Logger.info("Updated toolbox settings: $newSettings")
        newSettings
      }
    } catch (e: Exception) {
      Logger.error(e)
      return TbeAccessCommandResult.Failed(
        "Cannot update toolbox update settings: feed $feedSource ; feed path $feedPath; update filter $updateFilter"
      )
    }
    // The refresh result is not checked here; whether an update exists is decided by the polling
    // below.
    executeCheckForUpdates()
    val updateAttempts = 11
    // For example, if the update appears after about three seconds, the loop stops at attempt 2;
    // if it never appears, the command waits about 11 seconds after the refresh.
    for (attempt in 0 until updateAttempts) {
      // wait for the update check to complete and get a new update
      delay(1_000)
      if (hasToolboxAvailableVersionToUpdate()) {
        break
      }
    }
    // Checked once more after the loop, because running out of attempts and breaking out of the
    // loop end the same way.
    if (!hasToolboxAvailableVersionToUpdate()) {
      return TbeAccessCommandResult.Failed(
        "No updates available from feed path $feedPath for $updateFilter. Current Toolbox info " +
        "${executeGetToolboxInfo()}"
      )
    }
    Logger.info("Invoking Toolbox update")
    // The update is only started, not awaited, so Ok means it was requested.
    toolManager.update(WellKnownChannelId.toolbox)
    return TbeAccessCommandResult.Ok
  }

  private fun executeForceLogsFlush(): TbeAccessCommandResult {
    LogFlusher.forceFlush()
    return TbeAccessCommandResult.Ok
  }

  private fun executeGetToolboxInfo(): TbeAccessCommandResult.ToolVersion {
    // Reads the Toolbox channel's current tool; a missing channel or state throws here, and
    // execute reports that as Failed.
    val toolInfo = toolManager.channelState[WellKnownChannelId.toolbox]?.value?.tool!!
    return TbeAccessCommandResult.ToolVersion(
      toolName = toolInfo.toolName,
      versionName = toolInfo.versionName,
      buildNumber = toolInfo.buildNumber,
      ordinalBuildNumber = toolInfo.ordinalBuildNumber,
    )
  }

  private fun executeGetUserPreferences(nodeName: String, key: String): TbeAccessCommandResult {
    // Reads a Java user preference by node and key and returns it as a one-element list of its
    // string form.
    val value = JavaPreferences.read(nodeName, key)
    return TbeAccessCommandResult.ListOfStrings(listOf(value.toString()))
  }

  private fun executeGetUserAgreementConfig(): TbeAccessCommandResult {
    // EuaConfig is resolved from the Koin root scope on each call rather than injected as a field.
    return TbeAccessCommandResult.EuaConfigData(getKoin().scopeRegistry.rootScope.get<EuaConfig>())
  }

  /**
   * Changes only the statistics enabled flag and keeps the other settings; an exception from the
   * settings update becomes Failed.
   */
  private suspend fun executeEnableStatistics(enable: Boolean): TbeAccessCommandResult {
    try {
      settingsManager.updateSettings {
        val newStats = it.statistics.copy(enabled = enable)
        it.copy(statistics = newStats)
      }
    } catch (e: Exception) {
      Logger.error(e)
      return TbeAccessCommandResult.Failed("Cannot update toolbox settings for setting statistics reporting to$enable")
    }
    return TbeAccessCommandResult.Ok
  }

  private fun getDownloadCacheSize(): TbeAccessCommandResult {
    // The size is reported in kibibytes, or null when the disk usage state has no download-cache
    // entry.
    val downloadCache = diskUsageManager.state.value.downloadCache
    return TbeAccessCommandResult.LongValue(downloadCache?.size?.kibibytes)
  }

  private suspend fun cleanUpDownloadCache(forceCleanup: Boolean): TbeAccessCommandResult {
    // The force flag is passed through to the cleanup, and the remaining size is reported
    // afterwards, so the caller can see its effect.
    diskUsageManager.cleanUpDownloadCache(force = forceCleanup)
    return getDownloadCacheSize()
  }


  /**
   * True when the Toolbox channel's current state offers an update; a missing channel or state
   * counts as false.
   */
  private fun hasToolboxAvailableVersionToUpdate() =
    toolManager.channelState[WellKnownChannelId.toolbox]?.value?.changeOptions?.update != null
}
