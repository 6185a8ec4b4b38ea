/*
 * Models one remote development environment, keeping the latest server copy of its DevEnv in a
 * lockable state that the derived flows read. The remote state, issue, delete action and action
 * list are all mapped from that state. The init block starts coroutines that keep the name and
 * description in step and react to state changes. User actions first publish an optimistic copy of
 * the DevEnv through update, then run the server-side update under the state's lock in the plugin
 * scope. The connection hooks and restart set the auto-connect flags in the settings store.
 */
package com.jetbrains.toolbox.gateway.spaceport

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.AfterDisconnectHook
import com.jetbrains.toolbox.api.remoteDev.BeforeConnectionHook
import com.jetbrains.toolbox.api.remoteDev.ConnectionCancelledException
import com.jetbrains.toolbox.api.remoteDev.EnvironmentVisibilityState
import com.jetbrains.toolbox.api.remoteDev.RemoteEnvironmentAbility
import com.jetbrains.toolbox.api.remoteDev.RemoteProviderEnvironment
import com.jetbrains.toolbox.api.remoteDev.SettingsSection
import com.jetbrains.toolbox.api.remoteDev.TabDefinition
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.CustomRemoteEnvironmentStateV2
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateColorPalette
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.CustomLaunchService
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.gateway.spaceport.ssh.fullSSHDescription
import com.jetbrains.toolbox.gateway.spaceport.ssh.sshConnectionString
import com.jetbrains.toolbox.gateway.spaceport.utils.LockableState
import com.jetbrains.toolbox.network.DownloadManager
import java.net.URI
import kotlin.reflect.KFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Formats epoch milliseconds as hour and minute on a 24-hour clock in the machine's default zone,
 * so the same timestamp reads differently across zones; for example, 0 in a UTC zone gives 00:00.
 */
internal fun Long.toHumanReadableTime(): String {
    // Convert timestamp to ZonedDateTime in the local zone
    val instant = Instant.ofEpochMilli(this)
    val localZoneId = ZoneId.systemDefault()
    val zonedDateTime = instant.atZone(localZoneId)

    // Format the time in HH:mm format
    val formatter = DateTimeFormatter.ofPattern("HH:mm")
    return zonedDateTime.format(formatter)
}

data class SpaceportEnvironment(private val initialDevEnv: DevEnv,
    private val instanceUrl: String,
    internal val actions: SpaceportActions,
    internal val account: SpaceportAccount,
    private val pluginScope: CoroutineScope,
    private val downloadManager: DownloadManager,
    private val agentDistribution: AgentDistributionProvider,
    private val desktopManager: LocalDesktopManager,
    internal val toolboxUi: ToolboxUi,
    internal val errorsManager: CodeCanvasErrorManager,
    internal val logger: Logger,
    private val environmentStateColorPalette: EnvironmentStateColorPalette,
    private val featureFlags: StateFlow<List<String>>,
    internal val settingsStore: CodeCanvasSettings,
    private val ideConnectionHelper: IdeConnectionHelper,
    internal val reporter: CodeCanvasReporter,
    private val customLaunchService: CustomLaunchService,
    internal val i18n: LocalizableStringFactory) : RemoteProviderEnvironment(initialDevEnv.id) {

    /**
     * Holds the current DevEnv. update writes it directly, while server round trips run through
     * withLock, and state, names, description, actions and issues all derive from it.
     */
    internal val internalDevEnvFlow = LockableState(initialDevEnv)

    /**
     * The three custom states belong to this instance. The state mapper returns them, and the
     * issue flow, delete action and state handler recognise them by equality, so these must be the
     * same objects that transformInternalToRemoteState hands out.
     */
    internal val stoppingState = CustomRemoteEnvironmentStateV2(i18n.ptrl("Stopping"),
        environmentStateColorPalette[StandardRemoteEnvironmentState.Restarting], false,
        EnvironmentStateIcons.Connecting)

    internal val stoppedState = CustomRemoteEnvironmentStateV2(i18n.ptrl("Stopped"),
        environmentStateColorPalette[StandardRemoteEnvironmentState.Hibernated], true,
        EnvironmentStateIcons.Hibernated.id, true)

    internal val delayedDeletionState = CustomRemoteEnvironmentStateV2(i18n.ptrl("Scheduled for deletion"),
        environmentStateColorPalette[StandardRemoteEnvironmentState.Deleting], false,
        EnvironmentStateIcons.NoIcon)

    /**
     * Recomputed through transformInternalToRemoteState on every DevEnv change.
     */
    override val state: StateFlow<RemoteEnvironmentState> =
        internalDevEnvFlow.state.mapState(::transformInternalToRemoteState)

    /**
     * Starts as an empty general description, which the DevEnv collector started in init replaces
     * when a deletion is scheduled or cleared.
     */
    override val description: MutableStateFlow<EnvironmentDescription?> = MutableStateFlow<EnvironmentDescription?>(
        EnvironmentDescription.General(null))

    /**
     * A replay of one keeps the most recent request for late subscribers: connect emits true and
     * disconnect emits false.
     */
    override val connectionRequest: MutableSharedFlow<Boolean> = MutableSharedFlow(1)

    // Snapshot taken at construction; it will be outdated after the first update.
    // Use internalDevEnvFlow.state.value for current data.
    internal val devEnv = internalDevEnvFlow.state.value

    /**
     * This is the key under which the custom launch provider is added in init and removed in
     * deleteEnvironment.
     */
    private val devEnvironmentId = DevEnvironmentId(DevEnvironmentProviderId("spaceport"),
        devEnv.id)

    /**
     * Receives the live state flow, and update also pushes each new DevEnv here for its project
     * list.
     */
    private val contentsView: CodeCanvasContentsView = CodeCanvasContentsView(internalDevEnvFlow.state,
        actions,
        account,
        logger,
        agentDistribution,
        pluginScope)

    /**
     * Runs before each connection: it marks the environment for auto-connect and, when the server
     * offers REACTIVATE, handles the connection itself.
     */
    private val autoConnectBefore = BeforeConnectionHook {
        settingsStore.setAutoConnect(devEnv.id, true)

        // REACTIVATE is read from the current state, not the snapshot, so the check follows the
        // latest server data.
        if (internalDevEnvFlow.state.value.access.availableActions.contains("REACTIVATE")) {
            activateEnvironment()
            ideConnectionHelper.connectToIde(devEnv.id, devEnv.ideType.productCode, devEnv.ideVersionDetails.build)

            // Abort the regular connection; the IDE connection is started above.
            throw ConnectionCancelledException("")
        }
    }

    /**
     * Only a manual disconnect turns auto-connect off; any other disconnect keeps the stored flag.
     */
    private val beforeDisconnect = object : AfterDisconnectHook {
        override fun afterDisconnect(isManual: Boolean) {
            if (isManual) settingsStore.setAutoConnect(devEnv.id, false)
        }
    }

    /**
     * Server names flow into this and user edits flow out as renames. The rename collector ignores
     * values equal to the current server name, so echoes of server updates cause no call.
     */
    override val nameFlow: MutableStateFlow<String> = MutableStateFlow(devEnv.name)

    /**
     * Taken from the snapshot and not updated later.
     */
    override val secondaryInformation = devEnv.configurationSource.devConfiguration.name

    /**
     * Runs in declaration order, before the properties declared below it are initialised.
     */
    init {
        // A null status means nothing is stored yet, so new environments default to auto-connect,
        // while a stored false is kept.
        if (settingsStore.autoConnectStatus(devEnv.id) == null) {
            settingsStore.setAutoConnect(devEnv.id, true)
        }

        // Only environments whose IDE type has this toolbox id get the custom launch provider.
        if (devEnv.ideType.toolboxId == "VSCode") {
            customLaunchService.addProvider(devEnvironmentId.toString(), vsCodeLaunchProvider())
        }

        // collectLatest cancels handling of a state once a newer one arrives, so reactions to
        // stale states are cut short.
        pluginScope.launch { state.collectLatest(stateLatestCollector()) }

        pluginScope.launch {
            // Forwards server-side names into nameFlow.
            val devEnvNameFlow = internalDevEnvFlow.state.mapState { it.name }
            devEnvNameFlow.collect(devEnvNameCollector())
        }

        pluginScope.launch {
            // Turns user edits of nameFlow into rename calls.
            nameFlow.collect(nameFlowCollector())
        }

        pluginScope.launch {
            // Keeps the description in step with any scheduled deletion.
            internalDevEnvFlow.state.collect(devEnvCollector())
        }
    }

    override val supportedFeatures: Set<RemoteEnvironmentAbility> = setOf(RemoteEnvironmentAbility.CAN_RENAME)

    /**
     * Rebuilds the action list whenever the DevEnv or the feature flags change. Eagerly starts
     * collecting at construction, and the list stays empty until the first pair arrives.
     */
    override val actionsList: StateFlow<List<ActionDescription>> =
        combine(internalDevEnvFlow.state, featureFlags) { env, flags -> env to flags }
            .map { (env, flags) -> createActions(env, flags) }.stateIn(
            pluginScope,
            SharingStarted.Eagerly,
            emptyList()
        )

    /**
     * Hides the delete action while a deletion is pending, running or done; otherwise it exposes
     * deleteEnvironment.
     */
    override val deleteActionFlow: StateFlow<(() -> Unit)?> = state.mapState { state ->
        if (state == delayedDeletionState ||
            state == StandardRemoteEnvironmentState.Deleting ||
            state == StandardRemoteEnvironmentState.Deleted
        ) null
        else ::deleteEnvironment
    }

    override val pageTabs: List<TabDefinition> = listOf(TabDefinition.projectsTab())

    override val availableSettingsSections: Set<SettingsSection> =
        setOf(SettingsSection.ABOUT_ENVIRONMENT, SettingsSection.ADVANCED)

    /**
     * wakeAction is offered only through the stopped issue, while cancelDeleteAction serves both
     * the deletion issue and the action list.
     */
    private val wakeAction = object : RunnableActionDescription {
        override fun run() {
            activateEnvironment()
        }

        override val label = i18n.ptrl("Activate environment")
    }

    private val cancelDeleteAction = object : RunnableActionDescription {
        override fun run() {
            cancelDeletion()
        }

        override val label = i18n.ptrl("Cancel deletion")
    }

    override val beforeConnectionHooks: List<BeforeConnectionHook>
        get() = listOf(autoConnectBefore)

    override val afterDisconnectHooks: List<AfterDisconnectHook>
        get() = listOf(beforeDisconnect)

    /**
     * Because this is a getter, each read builds a new mapped flow from state. Custom states are
     * matched against this instance's own state objects, and unmatched states yield no issue.
     */
    override val environmentIssueFlow: Flow<EnvironmentIssue?>
        get() = state.mapState { status ->
        return@mapState when (status) {
            is CustomRemoteEnvironmentStateV2 -> when (status) {
                delayedDeletionState -> EnvironmentIssue(
                    i18n.ptrl("The environment is scheduled for deletion"),
                    listOf(cancelDeleteAction)
                )

                stoppedState -> EnvironmentIssue(
                    i18n.ptrl("The environment is stopped"),
                    listOf(wakeAction)
                )

                stoppingState -> EnvironmentIssue(
                    i18n.ptrl("The environment is stopping…"),
                    listOf(),
                    isTransient = true
                )

                else -> null
            }

            // States expected to pass on their own give transient issues, while failure and
            // deletion states are marked for manual attention.
            StandardRemoteEnvironmentState.Restarting,
            StandardRemoteEnvironmentState.Initializing,
            StandardRemoteEnvironmentState.Activating -> EnvironmentIssue(
                i18n.ptrl("The environment is starting…"),
                listOf(),
                isTransient = true
            )

            StandardRemoteEnvironmentState.Failed,
            StandardRemoteEnvironmentState.FailedToStart -> EnvironmentIssue(
                i18n.ptrl("The environment failed to start"),
                listOf(),
                needsManualAttention = true
            )

            StandardRemoteEnvironmentState.Unhealthy -> EnvironmentIssue(
                i18n.ptrl("The IDE is unhealthy"),
                listOf(),
                isTransient = true
            )

            StandardRemoteEnvironmentState.Deleting,
            StandardRemoteEnvironmentState.Deleted -> EnvironmentIssue(
                i18n.ptrl("The environment is deleted"),
                listOf(),
                needsManualAttention = true
            )

            else -> null
        }
    }

    /**
     * A pending delayedDeletion wins over the state string, so a DevEnv with state Active and a
     * delayedDeletion shows as scheduled for deletion. Unknown strings, and Initializing itself
     * since it has no case, map to Initializing.
     */
    private fun transformInternalToRemoteState(devEnv: DevEnv): RemoteEnvironmentState {
        if (devEnv.delayedDeletion != null) return delayedDeletionState

        return when (devEnv.state) {
            "Created" -> StandardRemoteEnvironmentState.Created
            "Deleted" -> StandardRemoteEnvironmentState.Deleted
            "ScheduledForDeletion" -> delayedDeletionState
            "Activating" -> StandardRemoteEnvironmentState.Activating
            "Hibernated" -> stoppedState
            "Unhealthy" -> StandardRemoteEnvironmentState.Unhealthy
            "Hibernating" -> stoppingState
            "Deleting" -> StandardRemoteEnvironmentState.Deleting
            "FailedToStart" -> StandardRemoteEnvironmentState.FailedToStart
            "Active" -> StandardRemoteEnvironmentState.Active
            "Failed" -> StandardRemoteEnvironmentState.Failed
            else -> StandardRemoteEnvironmentState.Initializing
        }
    }

    // Sets the local state optimistically, ahead of the server.
    private fun optimisticUpdate(optimisticState: String) {
        // Copies the latest DevEnv with only its state changed and publishes it through update,
        // before any server call.
        val currentDevEnv = internalDevEnvFlow.state.value
        val newDevEnv = currentDevEnv.copy(state = optimisticState)
        update(newDevEnv)
    }

    private fun activateEnvironment() {
        // The state shows Activating at once, and the server request's result is applied later
        // under the lock.
        optimisticUpdate("Activating")

        pluginScope.launch {
            internalDevEnvFlow.withLock(activateEnvironmentUpdate())
        }
    }

    private fun restartEnvironment() {
        optimisticUpdate("Initializing")
        // Setting the stored flag to true keeps the restarted environment eligible for
        // auto-connect.
        settingsStore.setAutoConnect(devEnv.id, true)
        pluginScope.launch {
            internalDevEnvFlow.withLock(restartEnvironmentUpdate())
        }
    }

    private fun stopEnvironment() {
        optimisticUpdate("Hibernating")

        // The disconnect request is emitted before the server stop is sent.
        pluginScope.launch {
            disconnect()
            internalDevEnvFlow.withLock(stopEnvironmentUpdate())
        }
    }

    /**
     * delayedDeletion must be cleared as well, because transformInternalToRemoteState checks it
     * before the state string.
     */
    private fun cancelDeletion() {
        val currentDevEnv = internalDevEnvFlow.state.value
        // Optimistically show the environment as stopped, without a pending deletion.
        val newDevEnv = currentDevEnv.copy(state = "Hibernated", delayedDeletion = null)

        update(newDevEnv)

        pluginScope.launch {
            internalDevEnvFlow.withLock(cancelDeletionUpdate())
        }
    }

    /**
     * Builds the actions in a fixed order. Cancel deletion comes first when a deletion is pending,
     * then Restart, Open in Web, Stop and Activate as the server's availableActions permit. The
     * SSH entries follow when a connection string can be built, then Report problem under the
     * RD_TROUBLESHOOT_CLIENT_LOGS flag. Open in Web is always present.
     */
    internal fun createActions(
        env: DevEnv,
        flags: List<String>,
    ): List<RunnableActionDescription> = buildList {
        if (env.delayedDeletion != null) {
            add(cancelDeleteAction)
        }
        if (env.access.availableActions.contains("RESTART")) {
            add(
                object : RunnableActionDescription {
                    override val label: LocalizableString = i18n.ptrl("Restart")

                    override fun run() {
                        restartEnvironment()
                    }
                }
            )
        }

        add(
            object : RunnableActionDescription {
                override val label: LocalizableString = i18n.ptrl("Open in Web")

                override fun run() {
                    // The web link joins instanceUrl with the snapshot's id, which stays the same
                    // for the environment.
                    desktopManager.openUrl(URI("$instanceUrl/all-ns/rd/environment/${devEnv.id}").toURL())
                }
            }
        )

        if (env.access.availableActions.contains("STOP")) {
            add(
                object : RunnableActionDescription {
                    override val label: LocalizableString = i18n.ptrl("Stop")

                    override fun run() {
                        stopEnvironment()
                    }
                }
            )
        }

        if (env.access.availableActions.contains("REACTIVATE")) {
            add(
                object : RunnableActionDescription {
                    override val label: LocalizableString = i18n.ptrl("Activate")

                    // Evaluated once when the list is built, from the current remote state rather
                    // than env, so Activate is enabled only if the state was stopped at that
                    // moment.
                    override val isEnabled: Boolean = state.value == stoppedState

                    override fun run() {
                        activateEnvironment()
                    }
                }
            )
        }

        // Null when there are no SSH parameters or no connection string can be built; the SSH
        // config entry is only considered when this is non-null.
        val sshConnectionString = env.sshConnectionParams?.let { sshConnectionString(it, i18n) }

        if (sshConnectionString != null) {
            add(
                object : RunnableActionDescription {
                    override val label: LocalizableString = i18n.ptrl("SSH connection…")
                    override val isSuitableForEnvironmentView = false
                    override fun run() {
                        pluginScope.launch {
                            sshConnectionRun(sshConnectionString)
                        }
                    }
                }
            )

            env.sshConnectionParams?.let { fullSSHDescription(it, i18n) }?.let { sshConfig ->
                add(
                    object : RunnableActionDescription {
                        override val label: LocalizableString = i18n.ptrl("SSH config…")
                        override val isSuitableForEnvironmentView = false
                        override fun run() {
                            pluginScope.launch {
                                sshConfigRun(sshConfig)
                            }
                        }
                    }
                )
            }
        }

        if (flags.contains("RD_TROUBLESHOOT_CLIENT_LOGS")) {
            add(
                object : RunnableActionDescription {
                    override val label: LocalizableString = i18n.ptrl("Report problem")
                    override val isSuitableForEnvironmentView = false
                    override fun run() {
                        pluginScope.launch {
                            reportProblemRun()
                        }
                    }
                }
            )
        }
    }

    /**
     * Requests a connection by emitting true; whatever collects connectionRequest does the actual
     * connecting.
     */
    suspend internal fun connect() {
        logger.debug("Connecting to ${devEnv.name}")
        connectionRequest.emit(true)
    }

    suspend fun disconnect() {
        connectionRequest.emit(false)
    }

    override suspend fun getContentsView(): EnvironmentContentsView {
        return contentsView
    }

    override fun setVisible(visibilityState: EnvironmentVisibilityState) {
        // no-op
    }

    /**
     * The optimistic Deleting state hides the delete action at once. The connection is then
     * dropped and the launch provider removed before the server delete runs under the lock.
     */
    internal fun deleteEnvironment() {
        pluginScope.launch {
            optimisticUpdate("Deleting")
            disconnect()
            customLaunchService.removeProvider(devEnvironmentId.toString())
            internalDevEnvFlow.withLock(deleteEnvironmentUpdate())
        }
    }

    /**
     * All new DevEnv data enters here, which keeps the state and the contents view's projects in
     * step.
     */
    fun update(env: DevEnv) {
        internalDevEnvFlow.update(env)
        contentsView.updateProjects(env)
    }

}
