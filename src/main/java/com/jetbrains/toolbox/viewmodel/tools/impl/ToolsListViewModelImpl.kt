package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.environment.isInstallationAllowed
import com.jetbrains.toolbox.environment.isUninstallationAllowed
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.error.ToolError
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.ui.images.image
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolDescription.Companion.State
import com.jetbrains.toolbox.tools.model.licensing.SalesCode
import com.jetbrains.toolbox.tools.model.licensing.validAt
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailableSubscriptions
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolActiveStatusRowViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolDescriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import okio.Path

private inline fun getAdditionalVersionInfo(tool: ToolDescription, i18n: I18n): String? = PyCharmRenaming.getAdditionalVersionInfo(tool, i18n)
/**
 * The when expression must cover every constant, so adding one to either enum breaks compilation
 * until it is mapped here.
 */
private inline fun ToolDescription.Companion.LocalCounterpartStatus.toLocalCounterpartStatus(): InstalledToolViewState.LocalCounterpartStatus = when (this) {
    ToolDescription.Companion.LocalCounterpartStatus.NotNeeded -> InstalledToolViewState.LocalCounterpartStatus.NotNeeded
    ToolDescription.Companion.LocalCounterpartStatus.Missing -> InstalledToolViewState.LocalCounterpartStatus.Missing
    ToolDescription.Companion.LocalCounterpartStatus.Installed -> InstalledToolViewState.LocalCounterpartStatus.Installed
}
/**
 * Text is localized with i18n.value when this is called, so a later language change needs another
 * call. Only the progress view model receives the flow itself.
 */
fun ToolDescription.toContentMode(i18n: StateFlow<I18n>): ToolDescriptionViewState.ContentMode =
    when (val localState = state) {
        is State.Idle, is State.Refreshing, is State.Terminal -> ToolDescriptionViewState.ContentMode.NoContent
        is State.ConfigurationPending -> ToolDescriptionViewState.ContentMode.PendingStatus(
            status = localState.title.localize(i18n.value)
        )
        is State.UpdatePending -> {
            val reason = localState.reason.localize(i18n.value)
            val description = i18n.value.tr(
                "Update is paused: {{reason}}",
                "reason" to reason
            )
            ToolDescriptionViewState.ContentMode.PendingUpdateTooltip(
                text = description,
                accessibilityText = changeOptions.update?.let {
                    InstalledToolViewState.UpdateItem.from(it, changeOptions.status, changeOptions.failedUpdate)
                }?.distributionId?.versionName?.let { version ->
                    i18n.value.tr(
                        "Update to {{version}} is paused: {{reason}}",
                        "version" to version.accessibleVersion(),
                        "reason" to reason
                    )
                } ?: description,
            )
        }
        is State.Updating -> {
            val model = ToolActiveStatusRowViewState(
                title = SingleStateFlow(localState.title.localize(i18n.value)),
                isCancellable = localState.isCancelable,
                progress = localState.progressState?.let { ActionProgressViewModelImpl(it, i18n) },
            )
            // A configurator being applied gets the delayed form of the same status row.
            if (localState.isApplyingConfigurator()) {
                ToolDescriptionViewState.ContentMode.DelayedActiveStatus(model)
            } else {
                ToolDescriptionViewState.ContentMode.ActiveStatus(model)
            }
        }
        is State.Uninstalling -> ToolDescriptionViewState.ContentMode.ActiveStatus(
            state = ToolActiveStatusRowViewState(
                title = SingleStateFlow(localState.title.localize(i18n.value)),
                isCancellable = localState.isCancelable,
                progress = null,
            )
        )
    }

fun ToolDescription.release(): Release {
    val update = changeOptions.update?.let {
        InstalledToolViewState.UpdateItem.from(it, changeOptions.status, changeOptions.failedUpdate)
    }
        .takeIf {
            it != null
                    && it.whatsNew != null
                    && versionName != it.distributionId.versionName
                    && buildNumber != it.distributionId.buildNumber
        }
    return Release(
        version = versionName,
        build = buildNumber,
        releaseDate = releaseDate,
        update = update?.let {
            // The nested release always has version = null, so releases are at most one level
            // deep.
            Release(
                version = it.distributionId.versionName,
                build = it.distributionId.buildNumber,
                releaseDate = it.releaseDate,
                update = null,
            )
        },
    )
}

val AppSalesCode: SalesCode = SalesCode("ALL")
val DulSalesCode: SalesCode = SalesCode("DUL")


/**
 * View model for the tools list: it turns tool, settings, process, licensing and connection state
 * into installed, available and subscription views, and runs user actions as coroutines in
 * coroutineScope.
 */
class ToolsListViewModelImpl(
    override val isRemote: Boolean,
    internal val toolStateManager: ToolStateManager,
    private val connectedToTbe: StateFlow<Boolean>,
    internal val toolSettingsManager: ToolSettingsManager,
    internal val toolProcessManager: ToolProcessManager,
    private val toolLaunchManager: ToolLaunchManager,
    private val applicationsRefresher: ApplicationsRefresher,
    private val osIntegrationManager: OSIntegrationManager,
    override val snackbarManager: SnackbarManager,
    private val settingsManager: SettingsManager,
    internal val environmentDescriptorManager: EnvironmentDescriptorManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val launchRestrictionManager: LaunchRestrictionManager,
    private val toolInstallationDialog: ToolInstallationDialog,
    internal val licenseInfoProvider: LicenseInfoProvider,
    internal val availableSubscriptionsProvider: AvailableSubscriptionsProvider?,
    private val clock: Clock,
    override val i18n: StateFlow<I18n>,
    override val coroutineScope: CoroutineScope,
    initInstalledToolsList: DisplayedInstalledTools = DisplayedInstalledTools.StillLoading,
    initAvailable: DisplayedAvailable = DisplayedAvailable.StillLoading,
    initAvailableSubscriptions: DisplayedAvailableSubscriptions = DisplayedAvailableSubscriptions.Loading,
) : ToolsListViewModel {

    override val licenseUIEnabled: StateFlow<Boolean> = settingsManager.settings.mapState { state ->
        state.internal.enableLicenseUI
    }
    override val currentlyOpening: StateFlow<Set<ChannelId>> = toolLaunchManager.currentlyOpening

    /**
     * The four suspending lookups start together and are awaited only when combining, so startup
     * waits for the slowest one rather than their sum. After that, the list is rebuilt whenever
     * any combined state changes.
     */
    override val installed: StateFlow<DisplayedInstalledTools> = coroutineScope.createFromSuspending(initInstalledToolsList) {
        val orderedTools = coroutineScope.async {
            toolStateManager.getOrderedTools()
        }

        val compactSettings = coroutineScope.async {
            toolSettingsManager.getCompactSettings()
        }

        val statuses = coroutineScope.async {
            toolProcessManager.getStatusPerChannel()
        }

        val uninstallationAllowed = coroutineScope.async {
            environmentDescriptorManager.isUninstallationAllowed()
        }

        val withI18n = i18n
        withI18n.combineStates(
            orderedTools.await(),
            compactSettings.await(),
            statuses.await(),
            uninstallationAllowed.await(),
            settingsManager.settings.mapState { it.advanced.showInstalledBuild },
            launchRestrictionManager.isLaunchProhibited,
            connectedToTbe
        ) { i18n, orderedTools, compactSettings, statuses, uninstallationAllowed, showInstalledBuild, launchProhibitions, connectedToTbe ->
            // an unknown restriction (null) does not forbid uninstallation
            val isUninstallationAllowed = uninstallationAllowed == true || uninstallationAllowed == null

            // Tools in a Terminal state are left out, and so is any channel that has no compact
            // settings entry.
            DisplayedInstalledTools.Tools(orderedTools.mapNotNull { (channelId, tool) ->
                if (tool.state is ToolDescription.Companion.State.Terminal) return@mapNotNull null
                val compactSettingsForTool = compactSettings[channelId] ?: return@mapNotNull null
                val isToolbox = (channelId == WellKnownChannelId.toolbox)

                // A channel with no reported process status is shown as UNKNOWN rather than being
                // dropped.
                val status = statuses[channelId] ?: ToolStatus.UNKNOWN
                val changeOptions = tool.changeOptions
                val changeOptionsStatus = changeOptions.status
                val updateItem = changeOptions.update?.let {
                    InstalledToolViewState.UpdateItem.from(
                        it,
                        changeOptionsStatus,
                        changeOptions.failedUpdate
                    )
                }
                val isIdle = tool.state is ToolDescription.Companion.State.Idle
                // An update can be applied only from Idle and only when it is ready. It can be
                // skipped from Idle or while it is pending.
                val canBeUpdated = isIdle && changeOptions.isReadyToApply
                val canUpdateBeSkipped = isIdle ||
                        tool.state is ToolDescription.Companion.State.UpdatePending
                // Run-as choices are offered only for local tools on Windows. Remote tools and
                // other platforms always run as the user.
                val runAsModes = if (!isRemote && OS.isWindows) {
                    if (tool.runAsMode == RunAsMode.RunAsAdministrator) InstalledToolViewState.RunAsModes.AdminByDefault else InstalledToolViewState.RunAsModes.UserByDefault
                } else {
                    InstalledToolViewState.RunAsModes.UserOnly
                }

                // The enterprise notification decides launchability. With no notification the tool
                // launches without a notice. Before the deadline it still launches, with a
                // warning. Once expired it cannot launch and the notice is an error. This also
                // covers a null enterprise, because the call is .let and not ?.let.
                var canBeLaunched: Boolean
                var notice: InstalledToolViewState.Notice?
                tool.enterprise?.notification.let { pattern ->
                    if (pattern == null) {
                        canBeLaunched = true
                        notice = null
                    } else {
                        canBeLaunched = !pattern.isExpired
                        notice = if (canBeLaunched) {
                            InstalledToolViewState.Notice(
                                InstalledToolViewState.Notice.Level.Warning,
                                i18n.tr(
                                    "This IDE version is not allowed in your organization. Update it by {{date}}.",
                                    "date" to i18n.trd(pattern.deadline.toLocalDateTime(TimeZone.currentSystemDefault()))
                                ),
                                pattern.description
                            )
                        } else {
                            InstalledToolViewState.Notice(
                                InstalledToolViewState.Notice.Level.Error,
                                i18n.tr(
                                    "This IDE version is not allowed in your organization since {{date}}",
                                    "date" to i18n.trd(pattern.deadline.toLocalDateTime(TimeZone.currentSystemDefault()))
                                ),
                                pattern.description,
                            )
                        }
                    }
                }

                val content = tool.toContentMode(this@ToolsListViewModelImpl.i18n)
                // "What's new" is shown only when the update has whatsNew text and both its
                // version name and build number differ from the installed ones. A match on either
                // one hides it.
                val latestInstalled = if (updateItem?.whatsNew != null
                    && tool.versionName != updateItem.distributionId.versionName
                    && tool.buildNumber != updateItem.distributionId.buildNumber
                ) updateItem else null

                val release = tool.release()
                // Extra version info is appended after ". ". For example, a version "2024.1" with
                // info "EAP" gives "2024.1. EAP"; with no info nothing is added.
                val versionDetails = getAdditionalVersionInfo(tool, this@ToolsListViewModelImpl.i18n.value)?.let { ". $it" } ?: ""
                val formattedVersion = release.getFormattedVersion(showInstalledBuild) + versionDetails
                val formattedBuild = release.getFormattedBuild { i18n.trd(it) }

                InstalledToolViewState(
                    toolId = tool.toolId,
                    channelId = channelId,
                    name = tool.toolNameWithoutVersion(compactSettingsForTool),
                    version = tool.versionName,
                    build = tool.buildNumber,
                    vendor = tool.vendor,
                    icon = tool.icon?.image,
                    canBeUpdated = canBeUpdated,
                    canUpdateBeSkipped = canUpdateBeSkipped,
                    updateItem = updateItem,
                    skippedUpdateItem = changeOptions.skippedUpdate?.let {
                        InstalledToolViewState.UpdateItem.from(
                            it,
                            changeOptionsStatus,
                            null
                        )
                    },
                    downgradeItem = changeOptions.downgrade?.let {
                        InstalledToolViewState.UpdateItem.from(
                            it,
                            changeOptionsStatus,
                            null
                        )
                    },
                    description = InstalledToolViewState.ToolDescriptionViewState(
                        mode = content,
                        tooltipText = formattedBuild,
                        version = formattedVersion,
                        notice = notice,
                        whatsNew = latestInstalled?.let { item ->
                            InstalledToolViewState.WhatsNewInToolViewState(
                                toolId = tool.toolId,
                                toolName = tool.toolNameWithoutVersion(compactSettingsForTool),
                                channelId = channelId,
                                version = tool.versionName,
                                build = tool.buildNumber,
                                update = item
                            )
                        },
                        localCounterpartStatus = tool.counterpartStatus.toLocalCounterpartStatus()
                    ),
                    isIdle = isIdle,
                    isInstalled = tool.state.isInstalled,
                    isEnabled = canBeLaunched,
                    hasWhatsNew = tool.whatsNewAvailable,
                    hasSetupWizard = (tool.reSharper != null),
                    toolStatus = status,
                    isRunning = (status == ToolStatus.RUNNING),
                    isUnmanaged = tool.isUnmanaged,
                    runAsModes = runAsModes,
                    runInSplitMode = if (isRemote) null else compactSettingsForTool.runInSplitMode,
                    childTools = tool.childTools?.map {
                        // Child tools take the parent's launchability and default run-as mode. The
                        // executable serves as their toolId.
                        InstalledToolViewState.ChildTool(
                            childToolId = it.executable,
                            title = it.title,
                            icon = it.icon?.image,
                            isEnabled = canBeLaunched,
                            executable = it.executable,
                            arguments = it.arguments,
                            runAsMode = runAsModes.default
                        )
                    } ?: emptyList(),
                    otherVersionsAreAvailable = tool.otherVersionsAreAvailable && !isToolbox,
                    isUninstallationAllowed = isUninstallationAllowed && !isToolbox,
                    settingsAvailable = !isToolbox,
                    canRun = !isToolbox && tool.state.isLaunchable(),
                    licenseInfo = tool.licenseInfo?.takeIf { it.validAt(clock.now()) },
                    needsEnterpriseConfiguration = (!isRemote || settingsManager.settings.value.internal.enableJbidesRdIntegration)
                            && connectedToTbe
                            && !tool.isEnterpriseConfigurationApplied,
                    isBeingConfiguredByEnterprise =
                        launchProhibitions[channelId]?.contains(
                            LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE
                        ) ?: false
                )
            })
        }
    }

    /**
     * The checks run in order: installation prohibited first, then waiting for a list from TBE,
     * then loading, then the tool list. License changes are combined only so that the list is
     * rebuilt; their value is ignored.
     */
    override val available: StateFlow<DisplayedAvailable> = coroutineScope.createFromSuspending(initAvailable) {
        val availableToolsListLazy = coroutineScope.async {
            toolStateManager.getAvailableToolsList()
        }
        val environmentDescriptorLazy = coroutineScope.async {
            environmentDescriptorManager.isInstallationAllowed()
        }

        val withI18n = i18n
        withI18n.combineStates(
            availableToolsListLazy.await(),
            connectedToTbe,
            environmentDescriptorLazy.await(),
            licenseInfoProvider.licenseCollection
        ) { i18n, availableToolList, connectedToTbe, envDescriptor, _ ->

            if (!envDescriptor) {
                // the environment does not allow tool installations
                return@combineStates DisplayedAvailable.InstallationProhibited
            }

            // A local list that is not from TBE is held back while connected, until the TBE list
            // arrives.
            if (!isRemote && !availableToolList.fromTbe && connectedToTbe) {
                return@combineStates DisplayedAvailable.WaitingForTbe
            }
            val availableList = availableToolList.tools
            when {
                // not connected to tbe and no tools known yet
                !connectedToTbe && availableList.isEmpty() -> DisplayedAvailable.StillLoading
                // we are ready to show the available tools
                else -> {
                    // One instant is taken per rebuild, so every tool's license is checked against
                    // the same time.
                    val now = clock.now()
                    DisplayedAvailable.Tools(availableList.map { reportedTool ->
                        AvailableToolViewState(
                            toolId = reportedTool.id,
                            name = reportedTool.name,
                            description = i18n.tr(reportedTool.description),
                            vendor = reportedTool.vendor,
                            icon = reportedTool.icon?.image,
                            stableVersionName = reportedTool.latestStableVersionName,
                            latestBuildNumber = reportedTool.latestStableBuild,
                            freshnessPeriod = reportedTool.freshnessPeriod,
                            licenseInfo = reportedTool.licenseInfo?.takeIf { it.validAt(now) },
                            languages = reportedTool.languages,
                            htmlDescription = reportedTool.htmlDescription?.let(i18n::tr),
                            bestDistribution = DistributionId(
                                toolId = reportedTool.id,
                                versionName = reportedTool.latestStableVersionName,
                                buildNumber = reportedTool.latestStableBuild
                            )
                        )
                    }, connectedToTbe)
                }
            }
        }
    }

    /**
     * Without a provider the value is a fixed empty set. While connected to TBE a single empty value
     * is shown; otherwise the provider's subscriptions are combined with the license collection and
     * kept up to date. flatMapLatest drops the previous subscription on each connection change.
     * Eager sharing starts collection at construction, with initAvailableSubscriptions until the
     * first emission.
     */
    override val availableSubscriptions: StateFlow<DisplayedAvailableSubscriptions> =
        if (availableSubscriptionsProvider == null) {
            MutableStateFlow(DisplayedAvailableSubscriptions.Subscriptions.Empty)
        } else {
            connectedToTbe.flatMapLatest { connected ->
                if (connected) flowOf(DisplayedAvailableSubscriptions.Subscriptions.Empty) else
                    combineStates(
                        availableSubscriptionsProvider.state,
                        licenseInfoProvider.licenseCollection,
                        AvailableSubscriptionsCombiner
                    )
            }.stateIn(
                coroutineScope,
                SharingStarted.Eagerly,
                initAvailableSubscriptions
            )
        }

    override fun install(
        toolId: ApplicationType,
        toolName: String,
        stableVersionName: String,
        latestBuildNumber: BuildNumber,
        isUnmanaged: Boolean
    ) {
        coroutineScope.launch {
            try {
                // A build missing from the feed is raised as ToolNotFoundInFeed before any dialog
                // is shown.
                val build = toolStateManager.getAvailableToolBuild(
                    toolId, stableVersionName, latestBuildNumber
                ).value ?: throw ToolError.ToolNotFoundInFeed(toolId, latestBuildNumber)

                // The license agreement is asked for only if the installation dialog was accepted.
                // Installation starts only if both are accepted.
                if (toolInstallationDialog.showDialog(
                        toolStateManager.canInstall(
                            toolId,
                            stableVersionName,
                            latestBuildNumber
                        )
                    ) &&
                    uiLicenseAgreementManager.acceptLicenseAgreement(
                        name = toolName,
                        licenseAgreement = build.licenseAgreement
                    )
                ) {
                    toolStateManager.install(toolId, stableVersionName, latestBuildNumber, isUnmanaged)
                }
            } catch (e: Throwable) {
                // only non-fatal environment errors are shown to the user
                if (e !is EnvironmentError || e.isFatal()) throw e
                notifyError(e)
            }
        }
    }

    override fun installLocalCounterpart(channelId: ChannelId) {
        coroutineScope.launch {
            try {
                toolStateManager.installLocalCounterpart(channelId)
            } catch (e: Throwable) {
                // Same rule as in install: only non-fatal environment errors become a
                // notification, and everything else is rethrown.
                if (e !is EnvironmentError || e.isFatal()) throw e
                notifyError(e)
            }
        }
    }

    override fun updateApplication(channelId: ChannelId) {
        coroutineScope.launch {
            // The dialog is given the canUpdate result, and the update runs only if the dialog
            // returns true.
            if (toolInstallationDialog.showDialog(toolStateManager.canUpdate(channelId))) {
                toolStateManager.update(channelId)
            }
        }
    }

    override fun updateAll() {
        coroutineScope.launch {
            toolStateManager.updateAll()
        }
    }

    override fun scheduleApplicationsListRefresh() {
        coroutineScope.launch {
            applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
        }
    }

    /**
     * The wizard always runs as the user. Waiting for the process and joining the launch makes the
     * refresh see the state left after the wizard exits.
     */
    override fun launchSetupWizard(channelId: ChannelId, toolId: ApplicationType): Job {
        return coroutineScope.launch {
            launchTool(
                channelId = channelId,
                toolId = toolId,
                wait = true,
                runAs = RunAsMode.RunAsUser
            ).join()

            toolStateManager.refresh(channelId)
        }
    }

    override fun launchTool(
        channelId: ChannelId,
        toolId: ApplicationType,
        wait: Boolean,
        runAs: RunAsMode?,
        runInSplitMode: Boolean?
    ): Deferred<Unit> {
        return toolLaunchManager.launchTool(
            channelId = channelId,
            toolId = toolId,
            wait = wait,
            runAsMode = runAs,
            runInSplitMode = runInSplitMode
        )
    }

    override fun launchTool(executable: Path, arguments: List<String>, runAsMode: RunAsMode): Deferred<Unit> {
        return toolLaunchManager.launchTool(executable, arguments, runAsMode)
    }

    override fun shutdownTool(channelId: ChannelId, force: Boolean) {
        coroutineScope.launch {
            // Does nothing if no process is found for the channel.
            toolProcessManager.findByChannelId(channelId)?.shutdown(force)
        }
    }

    override suspend fun canUninstall(channelId: ChannelId): UninstallResult? {
        return toolStateManager.canUninstall(channelId)
    }

    override fun uninstall(channelId: ChannelId) {
        coroutineScope.launch {
            toolStateManager.uninstall(channelId)
        }
    }

    override fun cancel(channelId: ChannelId) {
        coroutineScope.launch {
            // The launch restriction is lifted before cancelling, so the tool is not left
            // prohibited if the cancel fails.
            launchRestrictionManager.allowLaunch(channelId)
            toolStateManager.cancelInstallOrUpdate(channelId)
        }
    }

    override fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber) {
        coroutineScope.launch {
            toolStateManager.skipUpdate(channelId, buildNumber)
        }
    }

    override fun updateToSkipped(channelId: ChannelId) {
        coroutineScope.launch {
            if (toolInstallationDialog.showDialog(toolStateManager.canUpdateToSkipped(channelId))) {
                toolStateManager.updateToSkipped(channelId)
            }
        }
    }

    override fun downgrade(channelId: ChannelId) {
        coroutineScope.launch {
            if (toolInstallationDialog.showDialog(toolStateManager.canDowngrade(channelId))) {
                toolStateManager.downgrade(channelId)
            }
        }
    }

    override fun revealed(toolId: ApplicationType) {
        coroutineScope.launch {
            toolStateManager.revealed(toolId)
        }
    }

    override fun reorderTools(fromIndex: Int, toIndex: Int) {
        coroutineScope.launch {
            toolStateManager.reorderTools(fromIndex, toIndex)
        }
    }

    override fun showLogs(channelId: ChannelId) {
        coroutineScope.launch {
            // Nothing happens for a channel that has no installed tool.
            val tool = toolStateManager.getInstalledTool(channelId).value ?: return@launch

            // If no log path is found, a "logs not found" snackbar is shown instead of opening
            // anything.
            toolSettingsManager.getLogs(channelId)
                ?.let(osIntegrationManager::openPath)
                ?: snackbarManager.showSnackbar(
                        snackbarManager.toolLogsNotFound(toolName = tool.toolName)
                    )
        }
    }

    /**
     * Errors are localized with the language current when the snackbar is built. Showing runs in
     * its own coroutine, so the caller does not wait for it.
     */
    private fun notifyError(error: EnvironmentError) {
        coroutineScope.launch {
            snackbarManager.showSnackbar(
                snackbarManager.inAppNotification(error.localized.localize(i18n.value))
            )
        }
    }
}
