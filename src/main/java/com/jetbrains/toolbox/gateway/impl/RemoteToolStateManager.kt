/*
 * Implements ToolStateManager by forwarding every query and command to a remote
 * ToolManipulationService and converting its DTOs into local models. Each query becomes a
 * StateFlow published in publishCoroutineScope; on every emission it first loads a
 * RemoteDataSnapshot of the referenced data ids through RemoteDataManager and uses it to resolve
 * icons, descriptions and builds. Installed-tool views are also combined with
 * toolCounterpartManager.model, so each ToolDescription carries the state of its local
 * counterpart. Install, update, update-to-skipped, downgrade and cancel also tell
 * toolCounterpartManager about the build involved. Progress objects for updating states are cached
 * per progress id and watched in the background scope.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.NetworkProgressStateService
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressState
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.ProgressTypeDto
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolsListDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ChangeOptionsDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ChildToolDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.EnterpriseDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UninstallResultDto
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.ProgressState
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.error.ToolError
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toAvailableToolBuild
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toAvailableToolDescription
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toChangeOptionsStatus
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toFreshnessPeriod
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toLocal
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toPreInstallCheckResult
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toWhatsNew
import com.jetbrains.toolbox.gateway.utils.RemoteDataManager
import com.jetbrains.toolbox.gateway.utils.RemoteDataSnapshot
import com.jetbrains.toolbox.i18n.dto.toLocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.toDescriptionState
import com.jetbrains.toolbox.tools.PreInstallCheckResult
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.model.AvailableToolsList
import com.jetbrains.toolbox.tools.model.AvailableVersions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChildTool
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import okio.Path.Companion.toPath
import java.util.concurrent.ConcurrentHashMap

/**
 * Uses two scopes: coroutineScope runs background work (the auto-update collector and progress
 * watchers), and publishCoroutineScope hosts every StateFlow handed out by the queries.
 * RemoteProgress and ProgressFinishWatcher receive this instance, so the internal members are
 * reachable from them.
 */
class RemoteToolStateManager(
    private val toolManipulationService: ToolManipulationService,
    internal val networkProgressStateService: NetworkProgressStateService,
    private val remoteDataManager: RemoteDataManager,
    internal val toolCounterpartManager: ToolCounterpartManager,
    internal val i18n: StateFlow<I18n>,
    internal val coroutineScope: CoroutineScope,
    private val publishCoroutineScope: CoroutineScope,
) : ToolStateManager {

    /**
     * Starts collecting at construction, so auto-updates are followed for as long as
     * coroutineScope stays active.
     */
    init {
        // fire-and-forget
        coroutineScope.launch {
            // For each channel the remote side updated on its own, reads the installed tool once
            // and, if it has a pending update build, passes that build to the counterpart manager.
            // A channel with no installed tool or no pending update is ignored.
            toolManipulationService.autoUpdates.collect { channelId ->
                getToolDto(channelId.toLocal())?.changeOptions?.update?.let { toolCounterpartManager.onUpdate(it.toBuild()) }
            }
        }
    }

    /**
     * Keyed by remote progress id, so rebuilding a description from a repeated Updating state
     * reuses the same Progress object instead of creating a new one.
     */
    internal val progressCache = ConcurrentHashMap<NetworkProgressId, Progress>()

    /**
     * One-shot lookup: takes only the current value of the installed-tool flow, which is null when
     * the channel has no tool.
     */
    private suspend fun getToolDto(channelId: ChannelId): ToolDescriptionDto? = toolManipulationService.getInstalledTool(channelId.toRemote()).first()

    /**
     * Like the other queries, this suspends until the first value because the one-argument stateIn
     * waits for an initial emission.
     */
    override suspend fun getAvailableToolsList(): StateFlow<AvailableToolsList> =
        toolManipulationService.availableToolsList.mapLatest {
            // mapLatest cancels a snapshot fetch that is still running when a newer list arrives,
            // so a stale list is never published after a fresh one.
            val snapshot = remoteDataManager.getAll(it.allDataIds)
            it.toAvailableToolsList(snapshot)
        }.stateIn(publishCoroutineScope)

    override suspend fun getInstalledTool(
        toolId: String,
        versionName: String,
        buildNumber: String,
    ): StateFlow<Pair<ChannelId, ToolDescription>?> =
        toolManipulationService.findInstalledTool(ApplicationType(toolId), versionName, BuildNumber(buildNumber)).stateIn(publishCoroutineScope).combineStates(toolCounterpartManager.model) {
            tool, localStates ->
            tool to localStates
        }
            .mapLatest {
                val (tool, localStates) = it
                // No installed tool matches this id, version and build.
                if (tool == null) return@mapLatest null
                val (remoteId, toolDescription) = tool
                val snapshot = remoteDataManager.getAll(toolDescription.allDataIds)
                // The remote channel id is converted to a local ChannelId before it is paired with
                // the description.
                remoteId.toLocal() to toolDescription.toToolDescription(localStates, snapshot, publishCoroutineScope)
            }.stateIn(publishCoroutineScope)

    override suspend fun getAvailableToolBuild(
        toolId: String,
        versionName: String,
        buildNumber: String,
    ): StateFlow<AvailableToolBuild?> =
        toolManipulationService.getAvailableToolBuild(ApplicationType(toolId), versionName, BuildNumber(buildNumber)).mapLatest {
            // A missing build is published as null without loading any remote data.
            if (it == null) return@mapLatest null
            val snapshot = remoteDataManager.getAll(it.allDataIds)
            it.toAvailableToolBuild(snapshot)
        }.stateIn(publishCoroutineScope)

    /**
     * Versions need no remote data, so the service flow is only turned into a StateFlow.
     */
    override suspend fun getAvailableVersions(toolId: String): StateFlow<AvailableVersions> =
        toolManipulationService.getAvailableVersions(ApplicationType(toolId)).stateIn(publishCoroutineScope)

    override suspend fun getAvailableTool(toolId: String): StateFlow<AvailableToolDescription?> =
        toolManipulationService.getAvailableTool(ApplicationType(toolId)).mapLatest {
            // A missing tool is published as null without loading any remote data.
            if (it == null) return@mapLatest null
            val snapshot = remoteDataManager.getAll(it.allDataIds)
            it.toAvailableToolDescription(snapshot)
        }.stateIn(publishCoroutineScope)

    /**
     * A null toolId is passed to the service as null.
     */
    override suspend fun getOrderedTools(toolId: String?): StateFlow<List<Pair<ChannelId, ToolDescription>>> =
        toolManipulationService.getOrderedInstalledTools(toolId?.let(::ApplicationType))
            .stateIn(publishCoroutineScope).combineStates(toolCounterpartManager.model) {
                remote, localStates ->
                remote to localStates
            }.mapLatest {
                // The data ids of all tools are flattened into one list, so each emission needs
                // one getAll call instead of one per tool.
                val snapshot = remoteDataManager.getAll( it.first.flatMap { tool ->
                    tool.second.allDataIds
                })
                // Every tool is built against the same snapshot and the same local-state map from
                // this emission.
                it.first.map { (channelId, remote) ->
                    channelId.toLocal() to remote.toToolDescription(it.second, snapshot, publishCoroutineScope)
                }
            }.stateIn(publishCoroutineScope)

    /**
     * Same pipeline as the lookup by id, version and build, but keyed by channel and without
     * returning the channel id.
     */
    override suspend fun getInstalledTool(channelId: ChannelId): StateFlow<ToolDescription?> =
        toolManipulationService.getInstalledTool(channelId.toRemote()).stateIn(publishCoroutineScope).combineStates(toolCounterpartManager.model) {
            remote, localStates ->
            remote to localStates
        }.mapLatest {
            val (remote, localStates) = it
            // Channel has no installed tool.
            if (remote == null) return@mapLatest null
            val snapshot = remoteDataManager.getAll(remote.allDataIds)
            remote.toToolDescription(localStates, snapshot, publishCoroutineScope)
        }.stateIn(publishCoroutineScope)

    override suspend fun getWhatsNew(channelId: ChannelId): StateFlow<WhatsNew?> =
        toolManipulationService.getWhatsNew(channelId.toRemote()).mapLatest {
            if (it == null) return@mapLatest null
            val snapshot = remoteDataManager.getAll(it.allDataIds)
            it.toWhatsNew(snapshot)
        }.stateIn(publishCoroutineScope)

    /**
     * Keys stay as they are; only each value is converted, and mapState keeps the result a
     * StateFlow.
     */
    suspend fun toolFreshness(): StateFlow<Map<ApplicationType, FreshnessPeriod>> =
        toolManipulationService.toolFreshness.stateIn(publishCoroutineScope).mapState {
            it.mapValues {
                it.value.toFreshnessPeriod()
            }
        }

    override suspend fun reorderTools(
        fromIndex: Int,
        toIndex: Int,
    ) {
    }

    override suspend fun revealed(toolId: String) {
        toolManipulationService.revealed(ApplicationType(toolId))
    }

    override suspend fun explored(toolId: String) {
        toolManipulationService.explored(ApplicationType(toolId))
    }

    override suspend fun canInstall(toolId: String, versionName: String, buildNumber: String): PreInstallCheckResult =
        toolManipulationService.canInstall(ApplicationType(toolId), versionName, BuildNumber(buildNumber)).toPreInstallCheckResult()

    override suspend fun install(
        toolId: String,
        versionName: String,
        buildNumber: String,
        isUnmanaged: Boolean,
    ) {
        // The remote install is requested before the local counterpart is looked up, so the error
        // below is thrown after that request has already been made.
        toolManipulationService.install(ApplicationType(toolId), versionName, BuildNumber(buildNumber), isUnmanaged)
        // Picks the local counterpart compatible with the same tool id and build number that was
        // installed remotely.
        val counterpart = ToolCounterpart.compatibleToolCounterpart(ToolCounterpart.Build(ApplicationType(toolId), BuildNumber(buildNumber)))
        // A null result from the counterpart manager means no compatible local client exists for
        // this build.
        toolCounterpartManager.install(counterpart) ?: throw ToolError.CompatibleClientNotFound(ApplicationType(toolId), BuildNumber(buildNumber))
    }

    override suspend fun installLocalCounterpart(channelId: ChannelId) {
        // Returns silently when the channel has no installed tool; unlike install, a null result
        // from the counterpart manager is ignored here.
        val toolId = getToolDto(channelId) ?: return
        val counterpart = ToolCounterpart.compatibleToolCounterpart(toolId.toolId, toolId.buildNumber)
        toolCounterpartManager.install(counterpart)
    }

    override suspend fun canUpdate(channelId: ChannelId): PreInstallCheckResult =
        toolManipulationService.canUpdate(channelId.toRemote()).toPreInstallCheckResult()

    override suspend fun update(channelId: ChannelId) {
        // Read before the remote update starts, while changeOptions still describes the pending
        // update; the counterpart manager is told about that build first.
        getToolDto(channelId)?.changeOptions?.
            update?.let { toolCounterpartManager.onUpdate(it.toBuild()) }

        toolManipulationService.update(channelId.toRemote())
    }

    override suspend fun updateAll() {
        toolManipulationService.updateAll()
    }

    override suspend fun canUninstall(channelId: ChannelId): UninstallResult =
        toolManipulationService.canUninstall(channelId.toRemote()).toUninstallResult()

    override suspend fun uninstall(channelId: ChannelId) {
        toolManipulationService.uninstall(channelId.toRemote())
    }

    override suspend fun cancelInstallOrUpdate(channelId: ChannelId) {
        // The tool is read before cancelling so its id and build are known for cancelling the
        // matching local counterpart.
        val toolId = getToolDto(channelId)
        toolManipulationService.cancel(channelId.toRemote())
        // If the channel had no tool, only the remote operation is cancelled.
        if (toolId!= null) {
            val counterpart = ToolCounterpart.compatibleToolCounterpart(toolId.toolId, toolId.buildNumber)
            toolCounterpartManager.cancel(counterpart)
        }
    }

    override suspend fun skipUpdate(
        channelId: ChannelId,
        buildNumber: String,
    ) {
        toolManipulationService.skipUpdate(channelId.toRemote(), BuildNumber(buildNumber))
    }

    override suspend fun canUpdateToSkipped(channelId: ChannelId): PreInstallCheckResult =
        toolManipulationService.canUpdateToSkipped(channelId.toRemote()).toPreInstallCheckResult()

    override suspend fun updateToSkipped(channelId: ChannelId) {
        // Uses the skipped build from changeOptions, read before the remote side is asked to move
        // to it.
        getToolDto(channelId)?.changeOptions?.
        skippedUpdate?.let { toolCounterpartManager.onUpdateToSkipped(it.toBuild()) }

        toolManipulationService.updateToSkipped(channelId.toRemote())
    }

    override suspend fun canDowngrade(channelId: ChannelId): PreInstallCheckResult =
        toolManipulationService.canDowngrade(channelId.toRemote()).toPreInstallCheckResult()

    override suspend fun downgrade(channelId: ChannelId) {
        // Uses the downgrade build from changeOptions, read before the remote downgrade starts.
        getToolDto(channelId)?.changeOptions
            ?.downgrade?.let {
                toolCounterpartManager.onDowngrade(it.toBuild())
            }

        toolManipulationService.downgrade(channelId.toRemote())
    }

    override suspend fun refresh(channelId: ChannelId) {
    }

    /**
     * Looks up the local counterpart for this tool's build and merges its channel state in. When
     * no counterpart or no local state is found, the description is returned unchanged, keeping
     * the Missing status set by toToolDescription.
     */
    private fun ToolDescription.decorateWithLocalTool(
        localTools: Map<ChannelId, ChannelState>,
    ): ToolDescription {
        val toolCounterpart = ToolCounterpart.compatibleToolCounterpart(toolId, buildNumber)
        val localTool = toolCounterpartManager.findTool(toolCounterpart)?.let {
            localTools[it]
        }
        val localToolState = localTool?.toDescriptionState() ?: return this

        // Installed only when the local counterpart is idle; a busy counterpart still counts as
        // Missing.
        val status = if (localToolState.isIdle()) {
            ToolDescription.Companion.LocalCounterpartStatus.Installed
        } else {
            ToolDescription.Companion.LocalCounterpartStatus.Missing
        }

        // A busy remote state always wins. Example: remote Idle and local Updating gives the local
        // Updating state with cancel turned off and status Missing; remote Updating and local Idle
        // keeps the remote Updating state.
        val state = when {
            this.state.isIdle() && localToolState.isIdle() -> {
                this.state
            }
            this.state.isIdle() && !localToolState.isIdle() -> {
                localToolState.withCancellable(false)
            }
            else -> {
                this.state
            }
        }

        return copy(state = state, counterpartStatus = status)
    }

    /**
     * Every description starts as Missing and is then decorated with its local counterpart. Icons
     * and change options come from the snapshot; a null isUnmanaged becomes false, and enterprise
     * configuration counts as applied whenever an enterprise block is present.
     */
    private fun ToolDescriptionDto.toToolDescription(localTools: Map<ChannelId, ChannelState>, snapshot: RemoteDataSnapshot, publishCoroutineScope: CoroutineScope): ToolDescription =
        ToolDescription(
            toolId = toolId,
            toolName = toolName,
            versionName = versionName,
            buildNumber = buildNumber,
            isInstalled = state.isInstalled,
            state = state.toState(publishCoroutineScope),
            counterpartStatus = ToolDescription.Companion.LocalCounterpartStatus.Missing,
            executable = executable?.toPath(),
            arguments = arguments,
            changeOptions = changeOptions.toChangeOptionsDescription(snapshot),
            icon = snapshot[icon],
            runAsMode = null, // the remote side runs its tools as its own user
            supportsRemoteDevelopment = true, // the tools of a remote environment are reached through remote development
            isEnterpriseConfigurationApplied = enterprise != null,
            enterprise = enterprise?.toEnterprise(),
            reSharper = reSharper?.let { ToolDescription.Companion.ReSharper },
            childTools = childTools?.map { it.toChildTool(snapshot) },
            whatsNewAvailable = whatsNewAvailable,
            otherVersionsAreAvailable = otherVersionsAreAvailable,
            additionalLinks = additionalLinks,
            releaseDate = releaseDate,
            licenseInfo = licenseInfo,
            vendor = vendor,
            isUnmanaged = isUnmanaged ?: false,
        ).decorateWithLocalTool(localTools)

    /**
     * The notification is optional; without one the Enterprise value has a null notification.
     */
    private fun EnterpriseDto.toEnterprise(): ToolDescription.Companion.Enterprise =
        ToolDescription.Companion.Enterprise(notification = this.notification?.let {
            ToolDescription.Companion.Enterprise.Notification(it.isExpired, it.deadline, it.description)
        })

    /**
     * One-to-one mapping of the three progress types.
     */
    private fun ProgressTypeDto.toProgressType(): Progress.ProgressType = when(this) {
        ProgressTypeDto.HIDDEN -> Progress.ProgressType.HIDDEN
        ProgressTypeDto.INDETERMINATE -> Progress.ProgressType.INDETERMINATE
        ProgressTypeDto.NORMAL -> Progress.ProgressType.NORMAL
    }

    /**
     * Copies every field and localizes the title and the optional error.
     */
    fun NetworkProgressState.toProgressState(): ProgressState =
        ProgressState(
            title = this.title.toLocalizableString(),
            type = this.type.toProgressType(),
            totalSteps = this.totalSteps,
            isCancelable = this.isCancelable,
            isCanceled = this.isCanceled,
            error = this.error?.toLocalizableString(),
            isFinished = this.isFinished,
        )

    /**
     * ConcurrentHashMap.computeIfAbsent runs the factory at most once per absent key, so even
     * concurrent callers get one RemoteProgress and one finish watcher per id. The progress uses
     * the publish scope of whichever call created it, while the watcher runs in the background
     * scope.
     */
    private fun getProgress(id: NetworkProgressId, publishCoroutineScope: CoroutineScope): Progress {
        return progressCache.computeIfAbsent(id) { progressId ->
            val progress = RemoteProgress(this@RemoteToolStateManager, publishCoroutineScope, progressId)
            coroutineScope.launch {
                ProgressFinishWatcher(progress, this@RemoteToolStateManager, id).watch()
            }
            progress
        }
    }


    /**
     * Each remote state maps to the local state of the same name, with titles and reasons
     * localized. Only Updating carries extra data: the configurator text wrapped in a single-value
     * flow and a cached Progress when a progress id is present.
     */
    private fun ToolDescriptionDto.StateDto.toState(publishCoroutineScope: CoroutineScope): ToolDescription.Companion.State = when(this) {
        is ToolDescriptionDto.StateDto.Idle -> ToolDescription.Companion.State.Idle(
            title = this.title.toLocalizableString(),
            isInstalled = this.isInstalled,
            isCancelable = this.isCancelable
        )
        is ToolDescriptionDto.StateDto.Refreshing -> ToolDescription.Companion.State.Refreshing(
            title = this.title.toLocalizableString(),
            isInstalled = this.isInstalled,
            isCancelable = this.isCancelable
        )
        is ToolDescriptionDto.StateDto.UpdatePending -> ToolDescription.Companion.State.UpdatePending(
            title = this.title.toLocalizableString(),
            isInstalled = this.isInstalled,
            isCancelable = this.isCancelable,
            reason = this.reason.toLocalizableString()
        )
        is ToolDescriptionDto.StateDto.Updating -> ToolDescription.Companion.State.Updating(
            title = this.title.toLocalizableString(),
            isInstalled = this.isInstalled,
            isCancelable = this.isCancelable,
            isLaunchable = this.isLaunchable,
            configurator = this.configurator?.let { SingleStateFlow(it.toLocalizableString()) },
            progressState = progressState?.let { getProgress(it, publishCoroutineScope) }
        )
        is ToolDescriptionDto.StateDto.ConfigurationPending -> ToolDescription.Companion.State.ConfigurationPending(
            title = this.title.toLocalizableString(),
            isInstalled = this.isInstalled,
            isCancelable = this.isCancelable
        )
        is ToolDescriptionDto.StateDto.Uninstalling -> ToolDescription.Companion.State.Uninstalling(
            title = this.title.toLocalizableString(),
            isInstalled = this.isInstalled,
            isCancelable = this.isCancelable
        )
        is ToolDescriptionDto.StateDto.Terminal -> ToolDescription.Companion.State.Terminal(
            title = this.title.toLocalizableString(),
            isInstalled = this.isInstalled,
            isCancelable = this.isCancelable,
            reason = this.reason?.toLocalizableString()
        )


    }

    /**
     * Pairs the build's tool id and build number in the form the counterpart manager expects.
     */
    fun AvailableToolBuildDto.toBuild() = ToolCounterpart.Build(toolId,buildNumber)

    /**
     * Missing snapshot entries leave icon and htmlDescription null, while description falls back
     * to an empty string.
     */
    private fun AvailableToolsListDto.toAvailableToolsList(snapshot: RemoteDataSnapshot) =
        AvailableToolsList(
            tools = tools.map {
                AvailableToolsList.Tool(
                    id = it.id,
                    name = it.name,
                    icon = snapshot[it.icon],
                    vendor = it.vendor,
                    description = snapshot[it.description].orEmpty(),
                    htmlDescription = snapshot[it.htmlDescription],
                    launched = it.launched,
                    languages = it.languages,
                    latestStableBuild = it.latestStableBuild,
                    latestStableVersionName = it.latestStableVersionName,
                    freshnessPeriod = it.freshnessPeriod,
                    licenseInfo = it.licenseInfo,
                )
            },
            fromTbe = fromTbe
        )

    /**
     * Each optional build is resolved against the snapshot only when present; the status is
     * converted and failedUpdate is copied as it is.
     */
    private fun ChangeOptionsDescriptionDto.toChangeOptionsDescription(snapshot: RemoteDataSnapshot) =
        ToolDescription.Companion.ChangeOptionsDescription(update = update?.toAvailableToolBuild(snapshot),
            skippedUpdate = skippedUpdate?.toAvailableToolBuild(snapshot),
            downgrade = downgrade?.toAvailableToolBuild(snapshot),
            status = status.toChangeOptionsStatus(),
            failedUpdate = failedUpdate
            )

    /**
     * The executable string is always converted to a path, since the child tool DTO does not let
     * it be null.
     */
    private fun ChildToolDto.toChildTool(snapshot: RemoteDataSnapshot) =
        ChildTool(
            title = title,
            icon = snapshot[icon],
            executable = executable.toPath(),
            arguments = arguments,
        )


    /**
     * Object cases map directly; the cases with data carry their payload over, with the running
     * pid wrapped in Pid.
     */
    private fun UninstallResultDto.toUninstallResult() = when(this) {
        is UninstallResultDto.Blocked -> UninstallResult.Blocked(by)
        UninstallResultDto.DirectoryIsNotWritable -> UninstallResult.DirectoryIsNotWritable
        UninstallResultDto.NotSupported -> UninstallResult.NotSupported
        is UninstallResultDto.Running -> UninstallResult.Running(Pid(pid))
        UninstallResultDto.Success -> UninstallResult.Success
        is UninstallResultDto.UninstallerProcessFailure -> UninstallResult.UninstallerProcessFailure(reason)
        UninstallResultDto.UninstallerStarted -> UninstallResult.UninstallerStarted
        UninstallResultDto.UninstallerUnavailable -> UninstallResult.UninstallerUnavailable
        is  UninstallResultDto.UnknownFailure -> UninstallResult.UnknownFailure(reason)
    }
}
