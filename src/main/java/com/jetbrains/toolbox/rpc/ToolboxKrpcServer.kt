/*
 * Runs a kotlinx-rpc server over a Toolbox stream transport, and a client must bind through a
 * control service before the factory-built RPC services are registered. start registers the
 * control service and starts the transport. It then suspends until the client calls
 * awaitServicesRegistered, registers each factory and hands the resulting names back to that
 * waiting client. A watcher launched at construction turns the client's keepalive flow into a
 * KeepaliveResult, and start launches a coroutine that cancels the server job when that result is
 * a timeout. Disconnect reasons pass both ways through deferreds, and on process exit the server
 * publishes SERVER_EXIT and waits briefly for the client's acknowledgement.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.agentNetworkApi.internal.ClientDisconnectReason
import com.jetbrains.toolbox.agentNetworkApi.internal.ControlService
import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.rpc.krpc.KrpcConfig
import kotlinx.rpc.krpc.server.KrpcServer
import org.tinylog.kotlin.Logger

class ToolboxKrpcServer(
    rpcServerConfig: KrpcConfig.Server,
    private val transport: RemoteToolboxStreamTransport,
    private val rpcFactories: List<ToolboxRPCFactory<*>>,
    private val exitTrigger: ExitTrigger,
    private val clock: Clock,
    private val keepaliveTimeout: Duration,
) : KrpcServer(rpcServerConfig, transport.krpcTransport), CoroutineScope {
    /**
     * Child of the transport's job, so cancelling the transport cancels the server, while as a
     * supervisor a failing child coroutine does not cancel its siblings.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob(transport.krpcTransport.coroutineContext.job)

    private val serverJob = coroutineContext.job

    private val serverScope = CoroutineScope(coroutineContext)

    /**
     * Every deferred is parented to serverJob, so cancelling the server also cancels any coroutine
     * still awaiting one of them.
     */
    private val clientBound: CompletableDeferred<Unit> = CompletableDeferred(parent = serverJob)
    private val servicesRegistered = CompletableDeferred<List<String>>(parent = serverJob)
    private val keepaliveResultDeferred = CompletableDeferred<KeepaliveResult>(parent = serverJob)
    /**
     * Completed by keepalive(), where each element is the time a client ping arrived.
     */
    private val clientTimeoutFlowDeferred = CompletableDeferred<Flow<Instant>>(parent = serverJob)

    val serverQuit: CompletableDeferred<ServerDisconnectReason> = CompletableDeferred(parent = serverJob)
    val reasonReceived: CompletableDeferred<Unit> = CompletableDeferred(parent = serverJob)
    val quit: CompletableDeferred<ClientDisconnectReason> = CompletableDeferred(parent = serverJob)

    init {
        // Unregistering on job completion uses a reference to the same method, so the exit hook
        // lives only as long as the server.
        exitTrigger.beforeExit(this::beforeExitCallback)
        serverJob.invokeOnCompletion {
            exitTrigger.unregisterBeforeExitCallback(this::beforeExitCallback)
        }
        // Waits for the client's keepalive flow, then watches it until the client stops pinging
        serverScope.launch {
            val keepalive = withTimeoutOrNull(keepaliveTimeout) {
                clientTimeoutFlowDeferred.await()
            }
            // With a keepaliveTimeout of 30 s and a client that never calls keepalive, this yields
            // Timeout with no last ping after 30 s.
            if (keepalive == null) {
                keepaliveResultDeferred.complete(KeepaliveResult.Timeout(lastPing = null))
                return@launch
            }

            val keepaliveResult = checkKeepalive(keepalive, clock, keepaliveTimeout)
            keepaliveResultDeferred.complete(keepaliveResult)
        }
    }

    /**
     * Returns normally whether the acknowledgement arrives or the timeout passes.
     */
    suspend fun waitUntilReasonReceived(timeout: Duration) {
        try {
            withTimeoutOrNull(timeout) {
                reasonReceived.await()
            }
        } catch (ce: CancellationException) {
            // Rethrows only if the caller's own coroutine was cancelled, and otherwise swallows
            // cancellation of reasonReceived, such as when serverJob is cancelled.
            currentCoroutineContext().ensureActive()
        }
    }

    private suspend fun beforeExitCallback() {
        // Releases any pending getServerDisconnectReason call, then gives the client up to 10 s to
        // call serverReasonReceived.
        serverQuit.complete(ServerDisconnectReason.SERVER_EXIT)
        waitUntilReasonReceived(10.seconds)
    }

    suspend fun start() {
        Logger.info("+++++++ Starting Toolbox RPC server")
        Logger.info("+++++++ Registering control service")
        registerService(ControlService::class) {
            ControlServiceImpl()
        }

        Logger.info("+++++++ Starting server transport")
        transport.startTransport()

        Logger.info("+++++++ Waiting for client bind")
        // Must follow registering the control service and starting the transport, because the
        // client releases this wait through that service.
        clientBound.await()

        Logger.info("+++++++ Client bound. Registering services")
        // simpleName is null for anonymous classes, so this list can be shorter than rpcFactories.
        val rpcNames = rpcFactories.mapNotNull { it.clazz.simpleName }
        rpcFactories.forEach {
            // A failing factory is logged and skipped, but its name stays in rpcNames.
            try {
                it.registerOn(this, coroutineContext)
            } catch (e: Exception) {
                Logger.error(e, "Exception while starting RPC server ${it.clazz}")
            }
        }
        Logger.info("+++++++ Registered KRPC servers for ${rpcFactories.size} RPCs, namely: $rpcNames")
        servicesRegistered.complete(rpcNames)

        serverScope.launch {
            val keepaliveResult = keepaliveResultDeferred.await()
            if (keepaliveResult is KeepaliveResult.Timeout) {
                if (keepaliveResult.lastPing != null) {
                    // If the last ping arrived 31.5 s before now, this logs 31500 millis.
                    val diff = clock.now() - keepaliveResult.lastPing
                    Logger.info("Server finished connection due to timeout. Last client ping received ${diff.inWholeMilliseconds} millis ago")
                } else {
                    Logger.info("Server finished connection due to timeout. No ping received from client")
                }
                // Any result other than a timeout leaves the server running.
                serverJob.cancel("Server finished connection due to timeout")
            }
        }
    }

    /**
     * Inner class so its calls complete and await the outer server's deferreds.
     */
    inner class ControlServiceImpl : ControlService {
        override suspend fun sendClientDisconnect(reason: ClientDisconnectReason) {
            quit.complete(reason)
        }

        override suspend fun getServerDisconnectReason(): ServerDisconnectReason {
            return serverQuit.await()
        }

        override suspend fun serverReasonReceived() {
            reasonReceived.complete(Unit)
        }

        override suspend fun awaitServicesRegistered(): List<String> {
            Logger.info("Client bound")
            // Completing clientBound lets start proceed, and a repeated call just awaits the same
            // name list.
            clientBound.complete(Unit)
            return servicesRegistered.await()
        }

        override fun keepalive(clientFlow: Flow<Unit>): Flow<Unit> {
            // Only the first client flow is kept, because later completions of the deferred have
            // no effect.
            clientTimeoutFlowDeferred.complete(clientFlow.map { clock.now() })
            return tickerFlow(1.seconds)
        }
    }
}
