/*
 * Launches a client tool for a given counterpart version so it joins the session at a link,
 * optionally with a one-time token. The tool is installed or looked up first. The caller gets the
 * channel id and a state flow right away. Launch work then runs on the injected coroutine scope:
 * it marks Downloading when installing, waits for the channel to become idle within the timeout,
 * and starts the process. A per-second watcher runs the optional termination callback once the
 * process exits.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.jbclient.JBClientManager.JBClientLaunchStage
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import java.net.URI
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import org.tinylog.kotlin.Logger

internal class JBClientManagerImpl(
    private val toolManager: ToolManager,
    private val processLauncher: ProcessLauncher,
    private val toolCounterpartManager: ToolCounterpartManager,
    private val coroutineScope: CoroutineScope,
) : JBClientManager {
    override suspend fun launch(
        version: ToolCounterpart.IntelliJToolCounterpart,
        joinLink: URI,
        token: String?,
        installIfMissing: Boolean,
        timeout: Duration,
        processTerminationAction: (() -> Unit)?,
    ): Pair<ChannelId?, StateFlow<JBClientLaunchStage>> {
        // With token "abc" this gives ["thinClient", link, "--one-time-token=abc"]; a null token
        // drops the third element, so only two arguments are passed.
        val args = listOfNotNull(
            "thinClient",
            joinLink.toString(),
            token?.let { "--one-time-token=${it}" }
        )

        // Both branches yield an (isInstalling, channelId) pair or null. A tool found without
        // installing is paired with false, so the flow never shows Downloading for it.
        val channelIdPair = if (installIfMissing) {
            toolCounterpartManager.install(version)
        } else {
            val channelId = toolCounterpartManager.findTool(version)
            if (channelId != null) false to channelId else null
        }

        if (channelIdPair == null) {
            Logger.error("No JBClient $version found to launch")
            // Failure still comes back as a flow already at Finished(false), next to a null
            // channel id, so callers handle every outcome through the flow.
            return null to SingleStateFlow(JBClientLaunchStage.Finished(false))
        }

        val (isInstalling, channelId) = channelIdPair
        val launchStateFlow = MutableStateFlow<JBClientLaunchStage>(JBClientLaunchStage.Starting)
        // Runs detached from this suspend call, which returns right after the coroutine is
        // started.
        coroutineScope.launch {
            if (isInstalling) {
                launchStateFlow.value = JBClientLaunchStage.Downloading
            }
            val channelState = toolManager.state[channelId]
            if (channelState == null) {
                Logger.error("No JBClient $version found to launch")
                launchStateFlow.value = JBClientLaunchStage.Finished(false)
                return@launch
            }

            Logger.info("Waiting JBClient $version (channelId=$channelId) to be ready")

            // Stops at the first Terminal or Idle state. A Terminal state fails the cast and gives
            // null, just like a timeout, so both end as Finished(false).
            val idleState = withTimeoutOrNull(timeout) {
                channelState.firstOrNull { it is ChannelState.Terminal || it is ChannelState.Idle } as? ChannelState.Idle
            }
            if (idleState == null) {
                Logger.warn("Waiting for JBClient $version to be ready timed out")
                launchStateFlow.value = JBClientLaunchStage.Finished(false)
                return@launch
            }

            // Clients from this build on support a separate config per process
            val extraEnv = if (version.build >= ClientVersionWithProcessPerConnectionSupport) {
                mapOf("JBC_SEPARATE_CONFIG" to "true")
            } else {
                emptyMap()
            }

            Logger.info("Launching JBClient $version (channelId=$channelId)")
            try {
                val process = processLauncher.launch(
                    ToolParameters.asClient(idleState.tool, idleState.channel),
                    ProcessParameters(args, additionalEnvironment = extraEnv)
                )
                if (processTerminationAction != null) {
                    if (process != null) {
                        // Polls isAlive once per second on the IO dispatcher, so the callback runs
                        // up to about a second after the process exits.
                        coroutineScope.launch(Dispatchers.IO) {
                            while (isActive && process.isAlive) {
                                delay(1.seconds)
                            }
                            processTerminationAction.invoke()
                        }
                    } else {
                        Logger.warn("Client launch didn't return a process, some features will not work!")
                    }
                }

                // Finished(true) reports only that the process was started, not that the client
                // connected.
                launchStateFlow.value = JBClientLaunchStage.Finished(true)
            } catch (e: Exception) {
                Logger.error(e, "Failed to launch JBClient $version (channelId=$channelId)")
                launchStateFlow.value = JBClientLaunchStage.Finished(false)
            }
        }

        return channelId to launchStateFlow
    }

    companion object {
        /**
         * Lowest client build that gets the JBC_SEPARATE_CONFIG variable at launch.
         */
        internal val ClientVersionWithProcessPerConnectionSupport = BuildNumber("232.8660")
    }
}
