/*
 * Models one devcontainer as a remote development environment: it exposes state flows for the
 * agent, contents, lifecycle and description, and connects itself when constructed. The init block
 * launches coroutines in the shared devcontainers scope. One makes up to three connection attempts
 * with exponential backoff, publishing the raw interfaces and a Running agent state on success.
 * Another re-emits a trigger whenever the current RPC client completes. startConnection and
 * terminateConnection share connectionState: the first reuses a live connection, and the second
 * cancels it under a mutex. close cancels the whole scope, which ends every coroutine launched
 * here.
 */
package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.devcontainers.Devcontainer
import com.jetbrains.toolbox.devcontainers.agent.DevcontainerToolboxAgents
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentContentsState
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.ViewContentConfig
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.impl.RemoteToolProcessManager
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.gateway.wrapper.ConnectionResult
import com.jetbrains.toolbox.gateway.wrapper.EnvironmentConnection
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.tools.ToolProcessManager
import java.io.Closeable
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.rpc.krpc.client.KrpcClient
import org.tinylog.kotlin.Logger

/**
 * Connection work runs in devcontainersScope, which is also returned as environmentScope, so
 * closing the environment cancels that scope for every other user of it.
 */
internal class DevcontainerEnvironment(
    override val pluginId: String,
    private val devcontainersScope: CoroutineScope,
    private val devcontainersConnectionFactory: DevcontainersConnectionFactory,
    providerId: DevEnvironmentProviderId,
    private val devcontainer: Devcontainer,
    internal val toolboxAgentStateFlow: MutableStateFlow<DevcontainerToolboxAgents.State>,
    private val clientHandleManager: JBClientConnectionHandleManager,
    private val clientConnectionTracker: ClientConnectionTracker,
    toolToConnectionAssociationManager: ToolToConnectionAssociationManager,
) : DevEnvironment, Closeable {

    companion object;

    /**
     * The environment id pairs the provider id with the devcontainer's own id.
     */
    override val id: DevEnvironmentId = DevEnvironmentId(
        providerId = providerId,
        environmentId = devcontainer.id,
    )

    override val secondaryInformation: String? = null

    /**
     * The name is fixed at construction because setName does nothing.
     */
    override val name: StateFlow<String> = MutableStateFlow(devcontainer.presentableName).asStateFlow()

    private val rpcConnection: MutableStateFlow<KrpcClient?> = MutableStateFlow(null)

    private val interfaces: MutableStateFlow<RawInterfaces?> = MutableStateFlow(null)

    private val toolToConnectionAssociation =
        toolToConnectionAssociationManager.create(id, devcontainersScope)

    /**
     * Each attempt reads this flag and resets it to false in one step, so a true value forces a
     * deploy for a single startConnection call only.
     */
    private val forcefulDeployFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)

    override val agentState: MutableStateFlow<AgentState> = MutableStateFlow(StandardAgentState.Disconnected)
    override val basicEnvironmentState: MutableStateFlow<DevEnvironmentContentsState> =
        MutableStateFlow(DevEnvironmentContentsState(tools = emptyList()))
    override val state: MutableStateFlow<RemoteEnvironmentState> =
        MutableStateFlow(StandardRemoteEnvironmentState.Initializing)
    override val descriptionState: MutableStateFlow<EnvironmentDescription> =
        MutableStateFlow(EnvironmentDescription.General(description = null))

    override val environmentScope: CoroutineScope
        get() = devcontainersScope

    private val connectionState: MutableStateFlow<EnvironmentConnection?> = MutableStateFlow(null)

    /** A delay before beginning the environment disconnection. */
    private val disconnectTimeout: Duration = 1.minutes

    /** Indicates whether the environment or any of its content is rendered on the UI/IDE. */
    private val isVisible = MutableStateFlow(true)

    /**
     * Emitted once on start and whenever the [rpcConnection] completes.
     */
    private val triggerConnection = MutableSharedFlow<Unit>(replay = 1)

    /**
     * Mutex that prevents concurrent cancellation of active connections.
     */
    private val terminationMutex = Mutex()

    /**
     * A null source means no transport is attached yet; transportStats then falls back to an empty
     * TransportStatistics.
     */
    private val transportStatsSourceFlow: MutableStateFlow<StateFlow<TransportStatistics>?> = MutableStateFlow(null)

    override val transportStats: StateFlow<TransportStatistics> = transportStatsSourceFlow.flatMapState { it ?: SingleStateFlow(TransportStatistics()) }

    override fun setVisibility(statusVisible: Boolean, contentsVisible: Boolean, isBackendConnectionRunning: Boolean) {
        // The environment counts as visible if any one of the three flags is true.
        isVisible.value = statusVisible || contentsVisible || isBackendConnectionRunning
    }

    override val rawInterfaces: StateFlow<RawInterfaces?> = interfaces

    init {
        devcontainersScope.launch {
            // collectLatest cancels the wait on a previous client as soon as a new non-null client
            // arrives, so only the latest client's completion triggers an emission.
            rpcConnection.filterNotNull().collectLatest {
                it.awaitCompletion()
                triggerConnection.emit(Unit)
            }
        }

        // Connects to the environment, retrying with exponential backoff
        devcontainersScope.launch {
            // The agent is marked as deploying with a fresh line flow before the first attempt is
            // made.
            toolboxAgentStateFlow.value =
                DevcontainerToolboxAgents.State.Deploying(line = MutableSharedFlow())

            val numRetries = 3
            val initialDelay = 2.seconds

            // Each failed attempt waits initialDelay * 2^idx before the next one: 2 s after
            // attempt 1, 4 s after attempt 2 and 8 s after attempt 3, after which the loop ends.
            repeat(numRetries) { idx ->
                try {
                    Logger.info("Connecting to environment $id. Attempt ${idx + 1} of $numRetries")
                    // getAndUpdate returns the previous flag value while storing false.
                    val connection = startConnection(forcefulDeployFlow.getAndUpdate { false })
                    val result: ConnectionResult? = try {
                        connection.result.await()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        Logger.warn(e, "Exception during deployment")
                        // A null result marks a deployment that threw, and only that case goes on
                        // to the next attempt.
                        null
                    }

                    if (result is ConnectionResult.Success) {
                        Logger.info("Successfully connected to environment $id")

                        // The interfaces are stored first because rawInterfaces is this same flow,
                        // which is passed into the Running state and the tool process manager.
                        interfaces.value = result.rawInterfaces
                        toolboxAgentStateFlow.value = DevcontainerToolboxAgents.State.Running(rawInterfaces = rawInterfaces)
                        return@launch
                    } else {
                        // Cancelling and clearing the stored connection makes the next
                        // startConnection create a new connection instead of returning a
                        // still-active one.
                        terminateConnection()
                        connectionState.value = null
                    }

                    if (result != null) {
                        // A result that is not a success ends the retries; only a failed deployment is retried
                        return@launch
                    }
                } catch (e: Exception) {
                    // Retried after the delay below
                }

                // For example, with idx = 1 this is 2 s * 2.0 = 4 s.
                delay(initialDelay * 2.0.pow(idx))
            }
        }

        devcontainersScope.launch {
            // With replay = 1, this initial emission stays available to collectors that subscribe
            // later.
            triggerConnection.emit(Unit)
        }
    }

    override val actions: StateFlow<List<ActionDescription>> = MutableStateFlow(emptyList())

    override val viewContentConfig: ViewContentConfig? = null

    override val diagnosticInfoCollector: DiagnosticInfoCollector? = null

    override val additionalInformation: Map<LocalizableString, String>? = null

    /**
     * The manager is built on first access. It shares the environment's scope, association and
     * rawInterfaces flow, so it sees interfaces published after it was created.
     */
    override val toolProcessManager: ToolProcessManager by lazy {
        RemoteToolProcessManager(
            environmentId = id,
            rawInterfaces = rawInterfaces,
            clientHandleManager = clientHandleManager,
            toolToConnectionAssociation = toolToConnectionAssociation,
            clientConnectionTracker = clientConnectionTracker,
            coroutineScope = devcontainersScope,
        )
    }

    override fun close() {
        // Cancelling the scope stops the retry loop, the completion watcher and any other
        // coroutines that were launched in it.
        devcontainersScope.cancel()
    }

    override fun setName(newName: String) {
        // Not allowed. Intentionally left empty.
    }

    private suspend fun terminateConnection() {
        // The mutex keeps two callers from cancelling the same stored connection at the same time.
        // It does not clear connectionState; the caller does that afterwards.
        terminationMutex.withLock {
            val connection = connectionState.value
            connection?.cancel()
        }
    }

    override val isRenameable: Boolean = false
    override suspend fun isUpdatedManually(): Boolean = false

    override val issueFlow: Flow<EnvironmentIssue> = emptyFlow()

    /**
     * A null feature list from the default implementation becomes an empty list.
     */
    override suspend fun getFeatures(): List<DevEnvironmentFeature> = super.getFeatures().orEmpty()

    private suspend fun startConnection(forcefulDeploy: Boolean): EnvironmentConnection {
        val existingConnection = connectionState.value
        // An existing connection is returned only while its job is still active. A finished or
        // cancelled one is replaced.
        if (existingConnection != null && existingConnection.connectionJob.isActive) {
            return existingConnection
        }

        // The connection shares this environment's agentState and descriptionState flows, so it
        // can update what the environment exposes.
        val connection = devcontainersConnectionFactory.create(
            devEnvironment = this,
            devEnvironmentFeatures = getFeatures(),
            agentState = agentState,
            descriptionState = descriptionState,
            forcefulDeploy = forcefulDeploy,
            outerScope = devcontainersScope,
        )
        // The connection is stored so that terminateConnection and later startConnection calls can
        // find it.
        connectionState.value = connection
        return connection
    }
}
