/*
 * Wraps a plugin-supplied remote environment as a DevEnvironment and derives its public state,
 * description, transport statistics and action list by combining the environment's flows with
 * client-download progress, agent state and the connection toggle. Connecting is driven by the
 * connectionToggle flow: actions and connect() flip it, and a collector started in init reacts to
 * the toggle together with reachability by starting or terminating an EnvironmentConnection. All
 * background work runs in environmentScope, so close() stops every collector, the pending
 * contents-view load and any launched action. The chosen deployment target is stored per
 * environment in the plugin settings store, and manual contents views have their project lists
 * forwarded to listeners.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.ConnectionCancelledException
import com.jetbrains.toolbox.api.remoteDev.DeleteEnvironmentConfirmationParams
import com.jetbrains.toolbox.api.remoteDev.EnvironmentVisibilityState
import com.jetbrains.toolbox.api.remoteDev.RemoteEnvironmentAbility
import com.jetbrains.toolbox.api.remoteDev.RemoteProviderEnvironment
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.ManualEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.WithDeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.BuiltinActionId
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentActionProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentContentsState
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DialogService
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.ViewContentConfig
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.impl.RemoteToolProcessManager
import com.jetbrains.toolbox.gateway.pluginImpl.ClientProgressAggregator
import com.jetbrains.toolbox.gateway.pluginImpl.CompositeDiagnosticInfoCollectorImpl
import com.jetbrains.toolbox.gateway.project.RemoteProjectListUpdateListener
import com.jetbrains.toolbox.gateway.ssh.SshDiagnosticInfoCollectorFactory
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.tools.ToolProcessManager

import java.io.Closeable
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class JavaPluginApiEnvironmentWrapper(
  override val pluginId: String,
  override val environmentScope: CoroutineScope,
  internal val remoteEnvironment: RemoteProviderEnvironment,
  private val environmentConnectionFactory: EnvironmentConnectionFactory,
  providerId: String,
  internal val remoteProjectListUpdateListeners: List<RemoteProjectListUpdateListener>,
  internal val pluginSettingsStore: PluginSettingsStore,
  private val sshPasswordStore: SshPasswordStore,
  private val statisticsManager: StatisticsManager,
  private val clientHandleManager: JBClientConnectionHandleManager,
  clientProgressAggregator: ClientProgressAggregator,
  private val clientConnectionTracker: ClientConnectionTracker,
  private val dialogService: DialogService,
  toolToConnectionAssociationManager: ToolToConnectionAssociationManager,
  actionProviders: List<DevEnvironmentActionProvider>,
  private val sshDiagnosticInfoCollectorFactory: SshDiagnosticInfoCollectorFactory,
) : DevEnvironment, Closeable {

  /**
   * Loading starts as soon as the wrapper is built, and every later await shares the one result;
   * if environmentScope is cancelled first, await throws instead of returning a view.
   */
  internal val contentsViewCache: Deferred<EnvironmentContentsView> = environmentScope.async { remoteEnvironment.getContentsView() }
  /**
   * Defaults to false, in which case diagnosticInfoCollector returns only the environment's own
   * collector, with no SSH collector added.
   */
  internal var isSshEnvironment = false
  /**
   * Written by connect() when a before-connection hook refuses or fails, and shown by
   * descriptionState while the environment is reachable and the agent is not Disconnected.
   */
  internal val agentDescriptionState = MutableStateFlow<EnvironmentDescription>(EnvironmentDescription.General(null))
  override val agentState: MutableStateFlow<AgentState> = MutableStateFlow(StandardAgentState.Disconnected)
  override val basicEnvironmentState: MutableStateFlow<DevEnvironmentContentsState> = MutableStateFlow(DevEnvironmentContentsState(emptyList()))
  /**
   * Passed as the redeploy request; the reconnect action sets it to true together with the toggle.
   */
  internal val redeployFlow = MutableStateFlow(false)
  internal val rawInterfacesState = MutableStateFlow<RawInterfaces?>(null)
  override val id = DevEnvironmentId(DevEnvironmentProviderId(providerId), remoteEnvironment.id)
  override val secondaryInformation = remoteEnvironment.secondaryInformation
  /**
   * A blank name falls back to the current value of nameFlow, so an environment that only
   * publishes its name through the flow still starts with a label.
   */
  override val name: MutableStateFlow<String> = MutableStateFlow(remoteEnvironment.name.ifBlank { remoteEnvironment.nameFlow.value })

  private val clientProgressStatusFlow = clientProgressAggregator.getProgress(id)
  private val toolToConnectionAssociation = toolToConnectionAssociationManager.create(id, environmentScope)

  /**
   * Example: a reachable backend while the client download reports anything other than Absent
   * gives PreparingTool; an unreachable backend, or no download in progress, passes the backend
   * state through unchanged.
   */
  override val state: StateFlow<RemoteEnvironmentState> = remoteEnvironment.state.combineStates(
    clientProgressStatusFlow.mapState { clientProgress -> clientProgress != ClientProgressAggregator.ClientProgressStatus.Absent }) { backendState, isClientDownloadInProgress ->
    if (!backendState.isReachable() || !isClientDownloadInProgress) return@combineStates backendState
    StandardRemoteEnvironmentState.PreparingTool
  }

  private val actionsFlow = remoteEnvironment.actionsList
  private val isVisible = MutableStateFlow(false)
  internal val connectionToggle = MutableStateFlow(false)
  private val connectionState = MutableStateFlow<EnvironmentConnection?>(null)
  private val terminationMutex = Mutex()

  /**
   * Empty statistics while no connection object exists.
   */
  override val transportStats: StateFlow<TransportStatistics> = connectionState.flatMapState {
    // flatMapState follows whichever connection is current, so replacing the connection switches
    // the statistics source; with no connection the null source is mapped below to a default
    // TransportStatistics.
    it?.transportStats ?: SingleStateFlow(null)
  }.mapState { it ?: TransportStatistics() }

  private val openHostAction = object : RunnableActionDescription {
    override val label: LocalizableString = trl("Open Host")
    override fun run() {
    }
  }

  /**
   * Launched in environmentScope because connect() reads flows and runs hooks, which the UI run()
   * call should not do inline.
   */
  private val connectAction = simpleAction(BuiltinActionId.CONNECT, trl("Connect")) {
    Logger.info("Establishing connection to $id")
    environmentScope.launch {
      connect()
    }
  }

  /**
   * Only clears the toggle; the collector in init then sees the change and tears the connection
   * down.
   */
  private val disconnectAction = simpleAction(BuiltinActionId.DISCONNECT, trl("Disconnect")) {
    Logger.info("Disconnecting from $id")
    environmentScope.launch {
      connectionToggle.value = false
    }
  }

  /**
   * Sets redeploy before raising the toggle so that the connection started in response already
   * sees the redeploy request.
   */
  private val reconnectAction = simpleAction(BuiltinActionId.RECONNECT, trl("Reconnect")) {
    Logger.info("Reconnecting to $id")
    environmentScope.launch {
      redeployFlow.value = true
      connectionToggle.value = true
    }
  }

  /**
   * The stored value is the enum ordinal as text; a missing key or a non-numeric value falls back
   * to ordinal 0.
   */
  internal val forcedDeploymentTarget = MutableStateFlow(DeploymentTarget.entries[pluginSettingsStore[DEPLOYMENT_TARGET_KEY.asEnvSpecific()]?.toIntOrNull() ?: 0])

  init {
    // Manual contents views need their project and IDE lists pushed; other view kinds get no extra
    // collectors here.
    environmentScope.launch {
      val contentsView = contentsViewCache.await()
      if (contentsView is ManualEnvironmentContentsView) handleManualContentView(contentsView)
    }

    // Local renames reach the environment through its nameFlow
    environmentScope.launch { NameFlowPusher(this@JavaPluginApiEnvironmentWrapper)() }

    // The plugin's own connect/disconnect requests (an SSH environment asks right after it is added)
    environmentScope.launch { collectConnectionRequests() }

    // Persist the chosen deployment target per environment
    environmentScope.launch {
      // StateFlow emits its current value first, so the initial target is written back to the
      // settings store right away and then again after each change.
      forcedDeploymentTarget.collect { deploymentTarget ->
        pluginSettingsStore[DEPLOYMENT_TARGET_KEY.asEnvSpecific()] = deploymentTarget.ordinal.toString()
      }
    }

    environmentScope.launch {
      // collectLatest cancels an in-flight connection loop when the toggle or the reachability
      // changes again; handleConnectionState starts (and awaits) the connection or terminates it.
      combineStates(connectionToggle, remoteEnvironment.state) { isConnected, state -> isConnected to state.isReachable() }
        .collectLatest { handleConnectionState(it) }
    }
  }

  /**
   * With no providers a constant empty flow is used, since combining zero flows would produce no
   * value; otherwise each provider's list is concatenated in provider order.
   */
  private val actionsFromProviders: StateFlow<List<ActionDescription>> =
    if (actionProviders.isEmpty()) SingleStateFlow(emptyList())
    else combineStates(actionProviders.map { it.getActions(id, agentState, environmentScope) }) { providerActions -> providerActions.flatMap { it } }

  /**
   * The forget-password action is offered only while the store reports a saved password for this
   * environment, and disappears once forgetPassword updates that state.
   */
  private val sshActions: StateFlow<List<RunnableActionDescription>> = sshPasswordStore.getState(id).mapState { containsPassword ->
    if (containsPassword) listOf(simpleAction(BuiltinActionId.FORGET_PASSWORD, trl("Forget password")) {
      sshPasswordStore.forgetPassword(id)
    })
    else emptyList()
  }

  override val actions: StateFlow<List<ActionDescription>> = combineStates(
    actionsFlow,
    connectionToggle,
    actionsFromProviders,
    agentState,
    remoteEnvironment.state,
    sshActions,
    remoteEnvironment.deleteActionFlow,
  ) { environmentActions, connectionToggleState, actionsFromProviders, agentState, envState, sshActions, onDelete ->
    val disconnectActionIfPresent = disconnectAction.takeIf { !remoteEnvironment.supportedFeatures.contains(RemoteEnvironmentAbility.ALWAYS_CONNECTED) }
    // Branch order matters: unreachable hides every connection action, an off toggle offers only
    // Connect, and Reconnect is added only when the agent is in Error; Disconnect is left out when
    // the environment declares ALWAYS_CONNECTED.
    val connectionDependentActions = when {
      !envState.isReachable() -> emptyList()
      !connectionToggleState -> listOf(connectAction)
      agentState == StandardAgentState.Error -> listOfNotNull(reconnectAction, disconnectActionIfPresent)
      else -> listOfNotNull(disconnectActionIfPresent)
    }
    // Delete appears only while the environment publishes a delete callback, and it runs only
    // after confirmDeletion().
    val deleteAction = onDelete?.let { createDeleteAction(it) }

    // Non-empty groups are joined with a delimiter between them
    listOf<List<ActionDescription>>(
      listOf(openHostAction),
      environmentActions,
      connectionDependentActions,
      sshActions,
      actionsFromProviders,
      listOfNotNull(deleteAction),
    ).fold(emptyList<ActionDescription>()) { acc, next ->
      when {
        // Example: groups [open], [A, B], [], [connect] fold to open, delimiter, A, B, delimiter,
        // connect, because the empty group is skipped and no delimiter is placed before the first
        // group.
        next.isEmpty() -> acc
        acc.isEmpty() -> acc + next
        else -> acc + actionDelimiter() + next
      }
    }
  }

  override val viewContentConfig = ViewContentConfig(remoteEnvironment.pageTabs, remoteEnvironment.availableSettingsSections)
  override val additionalInformation = remoteEnvironment.additionalEnvironmentInformation
  /**
   * Lazy, so the process manager and its use of environmentScope are created only on first access.
   */
  override val toolProcessManager: ToolProcessManager by lazy { RemoteToolProcessManager(id, rawInterfacesState, clientHandleManager, toolToConnectionAssociation, clientConnectionTracker, environmentScope) }
  override val rawInterfaces: StateFlow<RawInterfaces?> = rawInterfacesState
  override val descriptionState: StateFlow<EnvironmentDescription>
    get() {
      // Reused while the client download reports determinate progress
      var progressDescription: EnvironmentDescription.Progress? = null
      // Each read of this property builds a new combined flow with its own progressDescription, so
      // callers should hold on to the flow they get instead of reading the property repeatedly.
      return combineStates(
        remoteEnvironment.state,
        remoteEnvironment.description,
        agentState,
        agentDescriptionState,
        clientProgressStatusFlow,
      ) { envState, envDesc, agentState, agentDesc, clientDownloadValue ->
        if (clientDownloadValue !is ClientProgressAggregator.ClientProgressStatus.Value) {
          // Leaving the determinate-progress state drops the cached object, so the next download
          // starts from a fresh Progress description.
          progressDescription = null
        }
        when {
          envState.isReachable() && clientDownloadValue is ClientProgressAggregator.ClientProgressStatus.Value -> {
            // The same Progress instance is kept across updates and only its progressState value
            // changes, so observers see one progress bar move rather than a new description per
            // percent.
            progressDescription = progressDescription ?: EnvironmentDescription.Progress(trl("Installing frontend tool…"), false)
            val currentProgress = progressDescription!!
            currentProgress.progressState.value = clientDownloadValue.value
            currentProgress
          }
          // Indefinite progress builds a new Progress with the indeterminate flag each time,
          // because there is no value to update.
          envState.isReachable() && clientDownloadValue is ClientProgressAggregator.ClientProgressStatus.Indefinite -> EnvironmentDescription.Progress(trl("Installing frontend tool…"), true)
          // Once no download is running, a reachable environment with a non-Disconnected agent
          // shows the agent's description; in every other case the environment's own description
          // is used, or an empty General description when it has none.
          envState.isReachable() && agentState != StandardAgentState.Disconnected -> agentDesc
          else -> envDesc ?: EnvironmentDescription.General(null)
        }
      }
    }

  override val diagnosticInfoCollector: DiagnosticInfoCollector?
    get() = if (isSshEnvironment) {
      // listOfNotNull drops whichever collector is null, so the composite holds one or two
      // entries; a new composite is built on every read.
      CompositeDiagnosticInfoCollectorImpl(listOfNotNull(
        sshDiagnosticInfoCollectorFactory.create(id),
        remoteEnvironment.diagnosticInfoCollector
      ))
    } else {
      remoteEnvironment.diagnosticInfoCollector
    }
  override val issueFlow: Flow<EnvironmentIssue?> get() = remoteEnvironment.environmentIssueFlow

  /**
   * Asks the user to confirm the deletion, using the environment's own dialog parameters when it provides them.
   */
  internal suspend fun confirmDeletion(): Boolean {
    // Falls back to default title, message and button texts when the environment provides no
    // confirmation parameters of its own.
    val confirmDeleteEnvironmentConfirmationParams = remoteEnvironment.deleteEnvironmentConfirmationParams ?: object : DeleteEnvironmentConfirmationParams {
      override val title: LocalizableString = trl("Delete environment")
      override val message: LocalizableString = trl("Are you sure you want to delete this environment?")
      override val confirmButtonText: LocalizableString = trl("Delete")
      override val cancelButtonText: LocalizableString = trl("Cancel")
    }
    return dialogService.showConfirmation(
      confirmDeleteEnvironmentConfirmationParams.title, confirmDeleteEnvironmentConfirmationParams.message,
      confirmDeleteEnvironmentConfirmationParams.confirmButtonText, confirmDeleteEnvironmentConfirmationParams.cancelButtonText,
    ).await()
  }

  private fun createDeleteAction(onDelete: () -> Unit): ActionDescription = object : RunnableActionDescription {
    override val label: LocalizableString = trl("Delete")
    override val isDangerous: Boolean = true
    override fun run() {
      environmentScope.launch {
        if (confirmDeletion()) onDelete()
      }
    }
  }

  /**
   * Example: for environment id "abc" the settings key becomes "TBX_DEPLOYMENT_TARGET_ENVabc", so
   * each environment stores its own target.
   */
  private fun String.asEnvSpecific() = "${this}_ENV${remoteEnvironment.id}"

  /**
   * The result only reports reachability: it is true whenever the environment is reachable, even
   * if a hook refused and the toggle stayed false.
   */
  internal fun connect(): Boolean {
    if (!remoteEnvironment.state.value.isReachable()) return false

    // Hooks run only on the off-to-on transition; calling connect() while the toggle is already on
    // changes nothing.
    if (!connectionToggle.value) {
      // Every hook must pass; after the first refusal the remaining hooks are skipped
      connectionToggle.value = remoteEnvironment.beforeConnectionHooks.fold(true) { currentState, beforeConnectionHook ->
        if (!currentState) return@fold false

        try {
          beforeConnectionHook.beforeConnection()
          true
        }
        catch (e: ConnectionCancelledException) {
          // A refusal is shown as a general description without changing agentState, unlike the
          // Error path below for other failures.
          agentDescriptionState.value = EnvironmentDescription.General((e.message ?: "Connection cancelled by plugin").notr())
          false
        }
        catch (e: CancellationException) {
          // Coroutine cancellation is rethrown so it still propagates instead of being reported as
          // a hook failure.
          throw e
        }
        catch (e: Throwable) {
          agentState.value = StandardAgentState.Error
          agentDescriptionState.value = EnvironmentDescription.Error(e)
          Logger.info(e) { "beforeConnection hook failed in environment: $id - error will be shown in UI" }
          false
        }
      }
    }

    return true
  }

  /**
   * Does nothing while the toggle is off, so repeated calls neither rerun the afterDisconnect
   * hooks nor log the counter twice; the hooks run before the toggle is cleared.
   */
  internal fun disconnect(isManual: Boolean, cause: FusEnums.RemoteDevDisconnectionCause) {
    if (connectionToggle.value) {
      remoteEnvironment.afterDisconnectHooks.forEach { it.afterDisconnect(isManual) }
      connectionToggle.value = false
      statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.environmentDisconnected) {
        this.pluginId = id.providerId.id
        this.setEnvironmentId(id.environmentId)
        this.cause = cause
      }
    }
  }

  /**
   * The mutex serializes concurrent terminations, and the raw interfaces are cleared before the
   * connection is cancelled so consumers stop seeing them first.
   */
  internal suspend fun terminateConnection() {
    terminationMutex.withLock {
      rawInterfacesState.value = null
      connectionState.value?.cancel()
    }
  }

  internal suspend fun startConnection(redeploy: Boolean): EnvironmentConnection {
    val currentConnection = connectionState.value

    // An existing connection is reused only while its job is active; a finished or cancelled one
    // is replaced, ignoring the new redeploy argument.
    if (currentConnection != null && currentConnection.connectionJob.isActive) {
      return currentConnection
    }

    // The connection receives the same agent flows this wrapper exposes, so it reports progress
    // and errors straight into agentState and agentDescriptionState, and it gets the deployment
    // target current at creation time.
    val connection = environmentConnectionFactory.create(
      this,
      getFeatures(),
      contentsViewCache.await(),
      agentState,
      agentDescriptionState,
      forcedDeploymentTarget.value,
      redeploy,
      environmentScope
    )
    connectionState.value = connection
    return connection
  }

  internal fun handleManualContentView(contentsView: ManualEnvironmentContentsView) {
    val lastSeenIdeList = emptyList<ChannelState>()
    environmentScope.launch {
      // Any project-list state that is not a value is forwarded to every listener as an empty
      // list.
      contentsView.projectListState.collect { projects ->
        remoteProjectListUpdateListeners.forEach { it.onProjectListUpdated(id, projects.takeIfValue()?.value ?: emptyList()) }
      }
    }
    environmentScope.launch {
      var previousIdeList: Any = lastSeenIdeList
      // Consecutive equal IDE lists are skipped, so basicEnvironmentState is written only when the
      // incoming list changes.
      contentsView.ideListState.collect { ideList ->
        if (ideList != previousIdeList) {
          previousIdeList = ideList
          basicEnvironmentState.value = DevEnvironmentContentsState(lastSeenIdeList)
        }
      }
    }
  }

  /**
   * Cancels every coroutine launched from this wrapper, including the init collectors and any
   * actions still running.
   */
  override fun close() {
    environmentScope.cancel()
  }

  override fun setVisibility(statusVisible: Boolean, contentsVisible: Boolean, isBackendConnectionRunning: Boolean) {
    // The wrapper counts as visible if any of the three flags is set, while the environment
    // receives all three separately.
    isVisible.value = statusVisible || contentsVisible || isBackendConnectionRunning
    remoteEnvironment.setVisible(EnvironmentVisibilityState(statusVisible, contentsVisible, isBackendConnectionRunning))
  }

  override suspend fun getFeatures(): List<DevEnvironmentFeature> {
    return contentsViewCache.await().let { contentsView ->
      val connectable = GetFeaturesConnectable(this)
      val actionsProvider = object : DevEnvironmentFeature.WithPluginProvidedActions {
        override val actions = actionsFlow
      }
      // The deployment-settings feature is listed first and only for contents views that implement
      // WithDeploymentSettings.
      if (contentsView is WithDeploymentSettings) listOf(contentsView.deploymentSettingsFeature(environmentScope), connectable, actionsProvider)
      else listOf(connectable, actionsProvider)
    }
  }

  override val isRenameable: Boolean
    get() = remoteEnvironment.supportedFeatures.contains(RemoteEnvironmentAbility.CAN_RENAME)

  override suspend fun isUpdatedManually(): Boolean {
    return contentsViewCache.await() is ManualEnvironmentContentsView
  }

  override fun setName(newName: String) {
    // Renames are ignored unless the environment declares CAN_RENAME; the environment is updated
    // before the local name flow.
    if (isRenameable) {
      remoteEnvironment.name = newName
      name.value = newName
    }
  }

  internal fun OS.Type.toDeploymentTarget(): DeploymentTarget {
    // The when covers every OS.Type, so adding a type makes this fail to compile until it is
    // mapped.
    return when (this) {
      OS.Type.Mac -> DeploymentTarget.MACOS
      OS.Type.Linux -> DeploymentTarget.LINUX
      OS.Type.Windows -> DeploymentTarget.WINDOWS
    }
  }

  companion object {
    private const val DEPLOYMENT_TARGET_KEY = "TBX_DEPLOYMENT_TARGET"
  }
}
