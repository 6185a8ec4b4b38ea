/*
 * Runs an RPC client over a transport built from a remote process, and keeps that connection
 * supervised. connect() registers an exit hook that tells the server the client is leaving. It
 * then launches coroutines in a scope tied to the transport's job: one measures keepalive, one
 * stores and acknowledges the server's disconnect reason, and one cancels the client on keepalive
 * timeout. After the server reports its services registered, a last coroutine forwards remote log
 * lines. Every deferred and the exit hook are bound to the client job, so they end with it.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.agentNetworkApi.internal.ClientDisconnectReason
import com.jetbrains.toolbox.agentNetworkApi.internal.ControlService
import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason
import com.jetbrains.toolbox.agentNetworkApi.logs.LogService
import com.jetbrains.toolbox.common.logging.StructuredLogging
import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.rpc.krpc.KrpcConfig
import kotlinx.rpc.krpc.KrpcTransport
import kotlinx.rpc.krpc.client.InitializedKrpcClient
import kotlinx.rpc.withService
import org.tinylog.kotlin.Logger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

class RemoteToolboxRpcClient private constructor(config: KrpcConfig.Client,
                                                 val process: RemoteToolboxProcess,
                                                 logMetrics: Boolean,
                                                 selfSettings: StateFlow<SelfSettings>,
                                                 private val exitTrigger: ExitTrigger,
                                                 val keepaliveTimeout: Duration = 20.seconds,
                                                 val clock: Clock,
                                                 connectionScope: CoroutineScope,
                                                 transport: KrpcTransport) :
    InitializedKrpcClient(config, transport), ToolboxKrpcClient {

    /**
     * Builds the transport eagerly from the process streams and the given scope, then delegates to
     * the private constructor.
     */
    constructor(config: KrpcConfig.Client,
                process: RemoteToolboxProcess,
                logMetrics: Boolean,
                selfSettings: StateFlow<SelfSettings>,
                exitTrigger: ExitTrigger,
                keepaliveTimeout: Duration = 20.seconds,
                clock: Clock,
                connectionScope: CoroutineScope) :
        this(
            config,
            process,
            logMetrics,
            selfSettings,
            exitTrigger,
            keepaliveTimeout,
            clock,
            connectionScope,
            RemoteToolboxStreamTransportImpl(process, connectionScope, eagerly = true, selfSettings).getTransport(
                logMetrics = logMetrics
            )
        )

    /**
     * Being a child of the transport's job, the client is cancelled when the transport ends, and
     * as a supervisor, one failing coroutine does not cancel its siblings.
     */
    override val coroutineContext: CompletableJob = SupervisorJob(transport.coroutineContext.job)
    private val clientScope = CoroutineScope(coroutineContext)
    private val clientJob: Job = coroutineContext.job

    /**
     * Parented to clientJob, so it is cancelled rather than left pending if the client ends before
     * a keepalive result exists.
     */
    internal val keepaliveResultDeferred: CompletableDeferred<KeepaliveResult> = CompletableDeferred(clientJob)
    override val serverDisconnectReason = CompletableDeferred<ServerDisconnectReason>(clientJob)

    suspend fun connect() {
        exitTrigger.beforeExit(::exitTriggerCallback)
        // Pairs the registration above with removal once the client job completes, so a later exit
        // does not call into a finished client.
        clientJob.invokeOnCompletion {
            exitTrigger.unregisterBeforeExitCallback(::exitTriggerCallback)
        }

        val controlService = withService<ControlService>()
        // Each server keepalive reply is replaced by its local arrival time, which checkKeepalive
        // compares against keepaliveTimeout.
        val serverKeepaliveFlow = controlService.keepalive(tickerFlow(1.seconds))
            .map { clock.now() }
        clientScope.launch {
            keepaliveResultDeferred.complete(
                checkKeepalive(
                    incoming = serverKeepaliveFlow,
                    clock = clock,
                    keepaliveTimeout = keepaliveTimeout
                )
            )
        }
        clientScope.launch {
            val disconnectReason = withService<ControlService>().getServerDisconnectReason()
            // The reason is stored before serverReasonReceived is sent, so the server's
            // acknowledgement always follows a completed deferred.
            serverDisconnectReason.complete(disconnectReason)
            withService<ControlService>().serverReasonReceived()
        }
        clientScope.launch {
            val keepaliveResult = keepaliveResultDeferred.await()
            if (keepaliveResult is KeepaliveResult.Timeout) {
                keepaliveResult.lastPing?.let {
                    // Example: a last ping at 10.0 s, read at 10.5 s, logs 500 millis.
                    val diff = clock.now() - it
                    Logger.info("Client finished connection due to timeout. Last server ping received ${diff.inWholeMilliseconds} millis ago")
                } ?: run {
                    Logger.info("Client finished connection due to timeout. No ping received from the server")
                }
                // Cancelling clientJob also cancels the log, keepalive and disconnect-reason
                // coroutines and any still-pending deferreds.
                clientJob.cancel("Client finished connection due to timeout.")
            }
        }

        // Start reading remote logs only after the server reports its services as registered
        withService<ControlService>().awaitServicesRegistered()

        clientScope.launch {
            withService<LogService>().getLogs().collect {
                // A line that cannot be parsed is only reported as an error, and collection
                // continues with the next line.
                if (!StructuredLogging.tryLogFromStructuredLoggingOutput(it, process.address)) {
                    Logger.error("Unable to parse remote structured logging line: $it")
                }
            }
        }
    }

    private suspend fun exitTriggerCallback() {
        // Runs through the exit trigger before exit, telling the server this disconnect was the
        // client's own exit.
        withService<ControlService>().sendClientDisconnect(ClientDisconnectReason.CLIENT_EXIT)
    }
}
