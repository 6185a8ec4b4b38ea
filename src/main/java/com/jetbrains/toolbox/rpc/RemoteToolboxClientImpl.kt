/*
 * Connects to a remote Toolbox process in two steps. First it runs the client side of a handshake
 * over the process's buffered reader and writer, asking the user through dialogs when other users
 * are already connected. Only if the handshake does not fail does it build a
 * RemoteToolboxRpcClient over the same process and connect it. A failed handshake is returned
 * wrapped in RpcConnectionResult.Failure; otherwise the connected client comes back in Success.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.rpc.model.HandshakeResult
import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.rpc.krpc.KrpcConfig
import kotlinx.rpc.krpc.rpcClientConfig
import kotlinx.rpc.krpc.serialization.json.json

internal class RemoteToolboxClientImpl(
    private val process: RemoteToolboxProcess,
    private val supportsRedeploy: Boolean,
    private val handshakeProcedure: HandshakeProcedure,
    private val exitTrigger: ExitTrigger,
    private val logMetrics: Boolean,
    private val selfSettings: StateFlow<SelfSettings>,
    private val dialogManager: DialogManager,
    private val clock: Clock,
    private val connectionScope: CoroutineScope,
) : RemoteToolboxClient {

    /**
     * The JSON serialization config is built once per instance and reused by each connect call.
     */
    private val rpcClientConfig: KrpcConfig.Client = rpcClientConfig {
        serialization {
            json()
        }
    }

    override suspend fun connect(): RpcConnectionResult {
        val decisions = object : ClientDecisions {
            override suspend fun shouldKickUsersAndConnect(userIdentity: String): Boolean {
                // Only an explicit true from the dialog counts as consent; false or null declines.
                return dialogManager.showConcurrentConnectionDialog(process.address, userIdentity) == true
            }

            override suspend fun shouldCloseAgentAndRedeploy(concurrentUserIdentity: String?): Boolean {
                // Same rule here: only a true answer closes the agent and redeploys.
                return dialogManager.showShouldQuitServerWithConcurrentConnectionDialog(
                    process.address,
                    concurrentUserIdentity ?: ""
                ) == true
            }
        }

        val res = handshakeProcedure.clientPart(process.reader, process.writer, decisions, supportsRedeploy)
        if (res is HandshakeResult.Failed) {
            return RpcConnectionResult.Failure(res)
        }

        val toolboxKrpcClient = RemoteToolboxRpcClient(
            config = rpcClientConfig,
            process = process,
            logMetrics = logMetrics,
            selfSettings = selfSettings,
            exitTrigger = exitTrigger,
            clock = clock,
            connectionScope = connectionScope,
        )
        // The RPC client is connected before being returned, so callers get a ready client.
        toolboxKrpcClient.connect()
        return RpcConnectionResult.Success(toolboxKrpcClient)
    }
}
