package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.StorageUtils
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.move
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.enterprise.getEnterpriseExtension
import com.jetbrains.toolbox.enterprise.settings.getEnterprise
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.licensing.LicenseCollection
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.resharper.model.getReSharperExtension
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.Storage
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.AvailableToolsList
import com.jetbrains.toolbox.tools.model.AvailableVersions
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChannelState.*
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolDescription.Companion
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.util.getApplicationInstallPath
import com.jetbrains.toolbox.util.getOrderedTools
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import okio.Path
import org.tinylog.kotlin.Logger

internal class LocalToolStateManager(
    private val availableTools: StateFlow<AvailableTools>,
    private val toolManager: ToolManager,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val downloadManager: DownloadManager,
    private val licenseInfoProvider: LicenseInfoProvider,
    environmentDescriptorProvider: EnvironmentDescriptorProvider,
    private val storageUtils: StorageUtils,
    private val clock: Clock
) : ToolStateManager {

    /**
     * The installation permission comes from the environment descriptor and updates along with it.
     */
    private val installationAllowed = environmentDescriptorProvider
        .descriptor
        .mapState { it.tools.allowInstallation }

    /**
     * Rebuilt whenever the installed tools, the installation permission, the feed or the licenses
     * change. Descriptions therefore track each of these sources.
     */
    private val orderedTools = combineStates(
        toolManager.getOrderedTools(settingsManager),
        installationAllowed,
        availableTools,
        licenseInfoProvider.licenseCollection
    ) { tools, allowed, available, licenses -> orderedTools(tools, allowed, available, licenses) }

    private val allTools = combineStates(
        toolManager.model,
        availableTools,
        installationAllowed,
        licenseInfoProvider.licenseCollection
    ) { tools, available, allowed, licenses -> allTools(tools, available, allowed, licenses) }

    /**
     * Each call builds a new combined state over the feed, the ordering, the permission, the
     * stored freshness and the licenses.
     */
    override suspend fun getAvailableToolsList() = combineStates(
        availableTools,
        orderedTools,
        installationAllowed,
        toolFreshness(),
        licenseInfoProvider.licenseCollection
    ) { available, ordered, allowed, freshness, licenses ->
        getAvailableToolsList(available, ordered, allowed, freshness, licenses)
    }

    /**
     * A stored period always wins. Without one, a tool with a launch date counts as Unseen until
     * 00:00 UTC on the launch day plus Freshness.Unseen.days. This is counted from the launch
     * date, not from the current time. A tool with neither a period nor a launch date gets null.
     */
    private fun orMaybeConstructFromNowOn(period: FreshnessPeriod?, launchDate: LocalDate?): FreshnessPeriod? {
        return if (period == null && launchDate != null) {
            FreshnessPeriod(
                freshness = Freshness.Unseen,
                until = launchDate
                    .plus(Freshness.Unseen.days)
                    .atStartOfDayIn(TimeZone.UTC)
            )
        } else {
            period
        }
    }

    override suspend fun getOrderedTools(toolId: String?) =
        if (toolId == null) {
            orderedTools
        } else {
            // Filters by tool id, so every channel of that tool is kept, in display order.
            orderedTools.mapState { it.filter { entry -> entry.second.toolId == ApplicationType(toolId) } }
        }

    override suspend fun getInstalledTool(channelId: ChannelId) = allTools.mapState { it[channelId] }

    override suspend fun getWhatsNew(channelId: ChannelId) = combineStates(availableTools, toolManager.model) { available, model ->
        val state = model[channelId] ?: return@combineStates null

        getWhatsNew(state, available.tools[state.tool.toolId])
    }

    /**
     * An exact build-number match gives that build's notes first. Otherwise the notes of the
     * version with the same name are used. The result is null when the tool is not in the feed or
     * neither matches.
     */
    private fun getWhatsNew(state: ChannelState, availableTool: ToolWithVersions?): WhatsNew? =
        availableTool
            ?.versions
            ?.asSequence()
            ?.flatMap { version -> version.builds.asSequence() }
            ?.firstOrNull { it.id == state.tool.buildNumber }
            ?.whatsNew
            ?: availableTool
                ?.versions
                ?.asSequence()
                ?.find { it.version.name == state.tool.versionName }
                ?.version?.whatsNew

    override suspend fun getAvailableToolBuild(toolId: String, versionName: String, buildNumber: String) =
        availableTools.mapState {
            it.get(ApplicationType(toolId), versionName, BuildNumber(buildNumber))
                ?.let { build -> AvailableToolBuild.of(build) }
        }

    override suspend fun getAvailableVersions(toolId: String) = availableTools.mapState {
        val toolWithVersions = it.tools[ApplicationType(toolId)] ?: return@mapState null

        val stable = toolWithVersions.stableVersionWithBuilds
        // Each version is flagged as stable by equality with stableVersionWithBuilds, and it
        // reports only its latest build.
        AvailableVersions(toolWithVersions.versions.map { t ->
            val vb = t.latestBuild
            AvailableVersions.Version(
                t.version.name,
                t == stable,
                t.version.whatsNew != null,
                AvailableVersions.Build(vb.id, vb.released),
                t.version.quality.name
            )
        })
    }

    override suspend fun getAvailableTool(toolId: String) = availableTools.mapState {
        val toolWithVersions = it.tools[ApplicationType(toolId)] ?: return@mapState null
        val stable = toolWithVersions.stableVersionWithBuilds

        with(toolWithVersions.tool) {
            // The HTML overview description, when present, is preferred to the plain description.
            AvailableToolDescription(
                description = productOverview?.htmlDescription ?: description,
                homeUrl = homeUrl,
                additionalLinks = productOverview?.additionalLinks,
                stableVersion = AvailableToolDescription.StableVersion(
                    name = stable.version.name,
                    latestBuild = stable.latestBuild.id
                )
            )
        }
    }

    /**
     * Returns the first channel whose tool, version name and build all match, in map order, or
     * null when none does.
     */
    override suspend fun getInstalledTool(toolId: String, versionName: String, buildNumber: String) =
        allTools.mapState { tools ->
            tools
                .mapValues { it.value }
                .filter { it.value.toolId == ApplicationType(toolId) && it.value.versionName == versionName && it.value.buildNumber == BuildNumber(buildNumber) }
                .map { it.key to it.value }
                .firstOrNull()
        }

    override suspend fun reorderTools(fromIndex: Int, toIndex: Int) {
        // -1 means no position, and an equal pair would not change the order, so the settings are
        // left untouched.
        if (fromIndex == -1 || toIndex == -1 || fromIndex == toIndex) return

        settingsManager.updateSettings { settings ->
            val model = toolManager.model.value
            val modelTools = model.keys
            // The saved ordering is rebuilt from this list alone. Stored ids that are no longer in
            // the model are dropped, and so are hidden tools when they are filtered out.
            val storedTools = settings.ordering.installed.toSet()
            // stored order first, then tools that are not stored yet
            var allTools = storedTools.filter { modelTools.contains(it) } +
                modelTools.filterNot { storedTools.contains(it) }
            // The UI indices count only the tools it lists, so hidden tools are removed here
            // unless they are shown. Otherwise fromIndex and toIndex would point at different
            // tools.
            if (!settings.internal.showHiddenTools) {
                allTools = allTools.filter { model[it]?.tool?.hidden != true }
            }
            val order = allTools.move(fromIndex, toIndex)

            // distinct() keeps each channel in the saved ordering only once.
            settings.copy(
                ordering = settings.ordering.copy(
                    order.distinct()
                )
            )
        }
    }

    suspend fun toolFreshness() = storageManager.storage
        .mapState(Storage::toolFreshness)

    override suspend fun revealed(toolId: String) {
        // The launch date is null when the tool is not in the feed or has no launch info.
        val launchDate = availableTools.value.tools[ApplicationType(toolId)]?.tool?.launched?.date
        storageManager.setToolFreshness(ApplicationType(toolId), launchDate, Freshness.Revealed)
    }

    override suspend fun explored(toolId: String) {
        val launchDate = availableTools.value.tools[ApplicationType(toolId)]?.tool?.launched?.date
        storageManager.setToolFreshness(ApplicationType(toolId), launchDate, Freshness.Explored)
    }

    /**
     * A build that is not in the feed is not checked and is reported as WillSucceed.
     */
    override suspend fun canInstall(toolId: String, versionName: String, buildNumber: String): PreInstallCheckResult {
        val build = availableTools.value
            .get(ApplicationType(toolId), versionName, BuildNumber(buildNumber))
            ?: return PreInstallCheckResult.WillSucceed

        return preCheckInstallation(ToolUpdate.Full(build = build))
    }

    override suspend fun install(
        toolId: String,
        versionName: String,
        buildNumber: String,
        isUnmanaged: Boolean
    ) {
        toolManager.install(
            ApplicationType(toolId),
            versionName,
            BuildNumber(buildNumber),
            isUnmanaged = isUnmanaged
        )

        // Freshness is recorded only after toolManager.install returns, so an install that throws
        // leaves it unchanged. A null launch date is passed on as is.
        val launchDate = availableTools.value.tools[ApplicationType(toolId)]?.tool?.launched?.date
        storageManager.setToolFreshness(ApplicationType(toolId), launchDate, Freshness.Installed)
    }

    override suspend fun installLocalCounterpart(channelId: ChannelId) {
        // nothing to install for local tools
    }

    override suspend fun canUpdate(channelId: ChannelId) = preCheckUpdate(channelId) { it.update }

    override suspend fun update(channelId: ChannelId) {
        toolManager.update(channelId)
    }

    override suspend fun updateAll() {
        toolManager.updateAll()
    }

    override suspend fun canUninstall(channelId: ChannelId): UninstallResult = toolManager.canUninstall(channelId)

    override suspend fun uninstall(channelId: ChannelId) {
        toolManager.uninstall(channelId)
    }

    override suspend fun cancelInstallOrUpdate(channelId: ChannelId) {
        toolManager.cancel(channelId)
    }

    override suspend fun skipUpdate(channelId: ChannelId, buildNumber: String) {
        toolManager.skipUpdate(channelId, buildNumber)
    }

    override suspend fun canUpdateToSkipped(channelId: ChannelId) = preCheckUpdate(channelId) { it.skippedUpdate }

    override suspend fun updateToSkipped(channelId: ChannelId) {
        toolManager.updateToSkipped(channelId)
    }

    override suspend fun canDowngrade(channelId: ChannelId) = preCheckUpdate(channelId) { it.downgrade }

    override suspend fun downgrade(channelId: ChannelId) {
        toolManager.downgrade(channelId)
    }

    override suspend fun refresh(channelId: ChannelId) {
        toolManager.refresh(channelId)
    }

    private fun unusedSpace(path: Path): Long {
        return storageUtils.getFreeSpace(path, true)
    }

    /**
     * A missing channel, or an option without an update, results in WillSucceed without any disk
     * check.
     */
    private fun preCheckUpdate(channelId: ChannelId, withOption: (ChangeOptions) -> ToolUpdate?): PreInstallCheckResult {
        val state = toolManager.model.value[channelId]

        if (state != null) {
            val update = withOption(state.changeOptions)

            if (update != null) {
                val result = preCheckInstallation(update)

                if (result != null) return result
            }
        }

        return PreInstallCheckResult.WillSucceed
    }

    /**
     * Checks that there is enough free disk space to download and install the update.
     */
    private fun preCheckInstallation(toolUpdate: ToolUpdate): PreInstallCheckResult {
        // The install path is read from the current settings each time, so a changed install
        // location is used by the next check.
        val installationDirectory = settingsManager.settings.value.getApplicationInstallPath()

        // For patch updates the sizes of all patches are summed, so an empty patch list gives 0
        // and the checks pass whenever any space is free.
        val distroSize = when (toolUpdate) {
            is ToolUpdate.Full -> toolUpdate.build.build.downloadSize
            is ToolUpdate.Patches -> toolUpdate.patches.patches.fold(0L) { acc, patch -> acc + patch.downloadSize }
        }

        val availableDownloadSpace = this.unusedSpace(downloadManager.downloadDirectory)

        // Free space exactly equal to the download size still fails. A lack of download space is
        // reported as WillFail, while a lack of installation space below is only MayFail.
        if (availableDownloadSpace <= distroSize) {
            return PreInstallCheckResult.WillFail(
                trl(
                    "Not enough space for tool download, required {{required}}, available {{available}}",
                    "required" to distroSize.humanFileSize(2),
                    "available" to availableDownloadSpace.humanFileSize(2)
                )
            )
        }

        // the installation may need up to 5 times the size of the download
        val requiredSpace = distroSize * 5

        // check installation folder when installing the tool
        val availableInstallationSpace = this.unusedSpace(installationDirectory)

        // For example, a 200 MB download needs more than 200 MB free in the download directory and
        // more than 1000 MB free in the installation directory to return WillSucceed.
        if (availableInstallationSpace <= requiredSpace) {
            return PreInstallCheckResult.MayFail(
                trl(
                    "Only {{available}} of free disk space is available. The distribution may require up to {{required}}",
                    "required" to requiredSpace.humanFileSize(2),
                    "available" to availableInstallationSpace.humanFileSize(2)
                )
            )
        }

        return PreInstallCheckResult.WillSucceed
    }

    private fun ToolDescription.Companion.of(
        channelState: ChannelState,
        availableTools: AvailableTools,
        clock: Clock,
        installationAllowed: Boolean,
        licenseCollection: LicenseCollection<out LicenseInfo>
    ): ToolDescription {
        val installedTool = channelState.tool as? InstalledTool
        // A tool missing from the feed gets no build, release date, links or vendor, and
        // hasUpdates is false.
        val toolWithVersions = availableTools.tools[channelState.tool.toolId]
        val build = toolWithVersions
            ?.versions
            ?.asSequence()
            ?.flatMap { it.builds.asSequence() }
            ?.find { it.id == channelState.tool.buildNumber }

        val releaseDate = build?.released

        // hasUpdates is true only when installation is allowed and the feed lists at least one
        // version for the tool.
        return ToolDescription(
            toolId = channelState.tool.toolId,
            toolName = channelState.tool.toolName,
            versionName = channelState.tool.versionName,
            buildNumber = channelState.tool.buildNumber,
            isInstalled = installedTool != null,
            state = channelState.toDescriptionState(),
            counterpartStatus = ToolDescription.Companion.LocalCounterpartStatus.NotNeeded, // local counterparts are not supported
            executable = (channelState as? ChannelState.HoldsInstalledTool)?.getLaunchCommand(),
            arguments = (channelState as? ChannelState.HoldsInstalledTool)?.launchArguments,
            changeOptions = channelState.changeOptions.toChangeOptionsDescription(),
            icon = channelState.tool.icon,
            runAsMode = when {
                // Run-as mode applies only on Windows, and it is null elsewhere.
                !OS.isWindows -> null
                channelState.channel.runAsAdministrator -> RunAsMode.RunAsAdministrator
                else -> RunAsMode.RunAsUser
            },
            supportsRemoteDevelopment = (channelState.tool as? InstalledTool)?.supportsRemoteDevelopment,
            isEnterpriseConfigurationApplied = installedTool?.getEnterpriseExtension() != null,
            enterprise = installedTool?.getEnterpriseExtension()?.toEnterprise(clock),
            reSharper = installedTool?.getReSharperExtension()?.let { ToolDescription.Companion.ReSharper },
            childTools = installedTool?.childTools,
            whatsNewAvailable = getWhatsNew(channelState, toolWithVersions) != null,
            otherVersionsAreAvailable = installationAllowed && !toolWithVersions?.versions.isNullOrEmpty(),
            additionalLinks = toolWithVersions
                ?.tool
                ?.productOverview
                ?.additionalLinks
                .orEmpty(),
            releaseDate = releaseDate,
            licenseInfo = installedTool?.let { licenseCollection.filter(it).best(clock.now()) },
            vendor = toolWithVersions?.tool?.vendor?.name,
            isUnmanaged = channelState.channel.getEnterprise()?.isUnmanaged ?: false
        )
    }

    private fun orderedTools(
        tools: List<Pair<ChannelId, ChannelState>>,
        installationAllowed: Boolean,
        availableTools: AvailableTools,
        licenseCollection: LicenseCollection<out LicenseInfo>
    ): List<Pair<ChannelId, ToolDescription>> {
        return tools.map {
            it.first to ToolDescription.of(it.second, availableTools, clock, installationAllowed, licenseCollection)
        }
    }

    private fun allTools(
        tools: Map<ChannelId, ChannelState>,
        availableTools: AvailableTools,
        installationAllowed: Boolean,
        licenseCollection: LicenseCollection<out LicenseInfo>
    ): Map<ChannelId, ToolDescription> {
        return tools.mapValues {
            ToolDescription.of(it.value, availableTools, clock, installationAllowed, licenseCollection)
        }
    }

    private fun getAvailableToolsList(
        availableTools: AvailableTools,
        orderedTools: List<Pair<ChannelId, ToolDescription>>,
        installationAllowed: Boolean,
        toolFreshness: Map<ApplicationType, FreshnessPeriod>,
        licenseCollection: LicenseCollection<out LicenseInfo>
    ): AvailableToolsList {
        // When installation is disallowed, nothing is offered and the feed content is ignored.
        if (!installationAllowed) {
            Logger.debug("Tool installation is not allowed, no available tools will be returned.")
            return AvailableToolsList.empty
        }

        // Matching is by tool id, so a tool with any installed channel is left out of the
        // available list.
        val installed = orderedTools.map { it.second.toolId }.toSet()

        // Hidden and deprecated tools are skipped, and the rest follow orderValue.
        return AvailableToolsList(
            tools = availableTools.tools.values.asSequence()
                .filterNot { it.tool.applicationType in installed }
                .filterNot { it.tool.applicationType.hidden }
                .filterNot { it.tool.deprecated }
                .sortedBy { it.tool.orderValue }
                .map {
                    val toolFreshnessPeriod = toolFreshness[it.tool.applicationType]

                    AvailableToolsList.Tool(
                        id = it.tool.applicationType,
                        name = it.tool.name,
                        vendor = it.tool.vendor?.name,
                        description = it.tool.description,
                        htmlDescription = it.tool.productOverview?.htmlDescription,
                        launched = it.tool.launched?.date,
                        languages = it.tool.languages,
                        icon = it.stableToolBuild.version.icon,
                        latestStableBuild = it.stableToolBuild.build.id,
                        latestStableVersionName = it.stableVersionWithBuilds.version.name,
                        freshnessPeriod = orMaybeConstructFromNowOn(toolFreshnessPeriod, it.tool.launched?.date),
                        licenseInfo = licenseCollection.filter(it).best(clock.now())
                    )
                }
                .toList(),
            fromTbe = availableTools.fromTbe
        )
    }

}

/**
 * Each optional update maps to a build independently and null stays null. previousFailedUpdate
 * comes from update, so it is null whenever update is null.
 */
fun ChangeOptions.toChangeOptionsDescription(): Companion.ChangeOptionsDescription =
	Companion.ChangeOptionsDescription(update?.toAvailableToolBuild(), skippedUpdate?.toAvailableToolBuild(), downgrade?.toAvailableToolBuild(), status, update?.previousFailedUpdate)

fun ToolUpdate.toAvailableToolBuild(): AvailableToolBuild = AvailableToolBuild.of(build)

/**
 * Expiry is checked once against clock.now() during conversion, and a deadline equal to now
 * already counts as expired. No notification gives a null one.
 */
fun EnterpriseToolExtension.toEnterprise(clock: Clock): Companion.Enterprise =
	Companion.Enterprise(
		notification = notification?.let { notification ->
			Companion.Enterprise.Notification(
				isExpired = notification.deadline <= clock.now(),
				deadline = notification.deadline,
				description = notification.description
			)
		})

/**
 * Branch order matters, because Terminal is checked first and catches every terminal subtype. Only
 * InstallationUnsuccessful gives a reason, and only ConfigurationPending enables settings.
 */
fun ChannelState.toDescriptionState(): Companion.State {
	val state = this
	return when (state) {
		is Terminal -> Companion.State.Terminal(
			title = localizableName(),
			isInstalled = state.tool is InstalledTool,
			isCancelable = false,
			reason = (state as? InstallationUnsuccessful)?.reason
		)

		is Uninstalling -> Companion.State.Uninstalling(
			title = localizableName(),
			isInstalled = true,
			isCancelable = false,
		)

		is UpdatePending, is RefreshingPendingUpdate -> {
			Companion.State.UpdatePending(
				title = localizableName(),
				isInstalled = true,
				isCancelable = false,
				reason = when (state) {
					is UpdatePending -> state.reason.toLocalizableString(state.tool.toolName)
					is RefreshingPendingUpdate -> state.reason.toLocalizableString(state.tool.toolName)
					else -> {
						// The enclosing branch admits only UpdatePending and
						// RefreshingPendingUpdate, so this arm never runs.
						error("Unreachable")
					}
				}
			)
		}

		is Refreshing -> Companion.State.Refreshing(
			title = localizableName(),
			isInstalled = state.tool is InstalledTool,
			isCancelable = false,
		)

		is Idle, is SelfUpdatePending -> {
			Companion.State.Idle(
				title = localizableName(),
				isInstalled = true,
				isCancelable = false,
			)
		}

		is ConfigurationPending -> Companion.State.ConfigurationPending(
			title = localizableName(),
			isInstalled = true,
			isCancelable = false,
		)

		else -> {
			// Every state not matched above lands here. Cancel is offered only for Cancelable
			// states, progress is null unless the state is Measurable, and the row is enabled only
			// for an installed tool that is neither installing nor recovering.
			Companion.State.Updating(
				title = localizableName(),
				isInstalled = state.tool is InstalledTool,
				isCancelable = state is Cancelable,
				isLaunchable = (state.tool is InstalledTool) && state !is Installing && state !is Recovering,
				configurator = (state as? ApplyingConfigurator)?.configurator?.displayName,
				progressState = (state as? Measurable)?.progress
			)
		}
	}
}

/**
 * This is an expression `when` with no else branch, so a new ChannelState subtype fails to compile
 * until it gets a label here.
 */
fun ChannelState.localizableName(): LocalizableString {
	val state = this
	return when (state) {
		is Initial -> trl("")
		is Downloading -> trl("Downloading…")
		is PatchDownloading -> trl("Downloading…")
		is CheckingForUpdates -> trl("Downloading…")
		is Idle -> trl("")
		is Refreshing -> trl("")
		is InstallationUnsuccessful -> trl("")
		is Installing -> trl("Installing…")
		is SelfUpdate -> trl("Restarting…")
		is Configuring -> trl("Configuring…")
		is PatchVerifying -> trl("Verifying…")
		is Patching -> trl("Applying patches…")
		is Uninstalled -> trl("")
		is Uninstalling -> trl("Uninstalling…")
		is Unpacking -> trl("Unpacking…")
		is UpdatePending -> trl("Update ready")
		is SelfUpdatePending -> trl("Update ready")
		is CancellingPendingUpdate -> trl("Cancelling…")
		is RefreshingPendingUpdate -> trl("")
		is Verifying -> trl("Verifying…")
		is BackupVerifying -> trl("Verifying…")
		is ApplyingConfigurator -> trl("")
		is ResettingSettings -> trl("Resetting…")
		is ConfigurationPending -> trl("Restart to apply new settings…")
		is UpdateFailed -> trl("Update failed…")
		is Preinstalling -> trl("")
		is Recovering -> trl("Recovering…")
	}
}
