/*
 * Turns a channel in the Preinstalling state into a Preinstalled event. It scans the preinstalled
 * installation directory, builds a tool instance from the scan result and the current available
 * tools, then applies the preinstalled channel's overrides. Only after that does it register the
 * directory for later scanning. If the scan or the instance creation yields null, it logs the
 * problem and returns a Failed event with a translated message naming the path.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.PreinstalledChannel
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

class PreinstallingStateWorker(
    private val availableTools: StateFlow<AvailableTools>,
    private val localToolPathManager: LocalToolPathManager,
    private val localToolScanner: LocalToolScanner,
    private val toolInstanceHelper: ToolInstanceHelper
) : ChannelStateWorker<ChannelState.Preinstalling> {
    /**
     * Keys this worker to the Preinstalling state class, so it only receives states of that type.
     */
    override val state: KClass<ChannelState.Preinstalling>
        get() = ChannelState.Preinstalling::class

    override suspend fun handle(
        state: ChannelState.Preinstalling
    ): ChannelEvent {
        // The return inside run exits handle itself, so a failed scan skips all later steps.
        val detectedInstance = localToolScanner.scanTool(state.preinstalledChannel.installationDirectory)
            ?: run {
                Logger.error("Couldn't scan tool at ${state.preinstalledChannel.installationDirectory}")
                return ChannelEvent.Failed(
                    trl(
                        "Couldn't scan tool at {{path}}",
                        "path" to state.preinstalledChannel.installationDirectory.toString()
                    )
                )
            }

        // Reads availableTools.value once, so the instance is built against the tools known at the
        // moment of the call.
        var toolInstance = toolInstanceHelper.createToolInstanceFromDetected(detectedInstance, availableTools.value)
        if (toolInstance == null) {
            Logger.error("Couldn't create tool description for tool at ${state.preinstalledChannel.installationDirectory}\n$detectedInstance")
            return ChannelEvent.Failed(
                trl(
                    "Couldn't create tool description for tool at {{path}}",
                    "path" to state.preinstalledChannel.installationDirectory.toString()
                )
            )
        }

        toolInstance = patchToolInstance(toolInstance, state.preinstalledChannel)

        // Registers the path only after both the scan and the instance creation succeeded, so a
        // failed attempt adds nothing to scan.
        localToolPathManager.addPathToScan(state.preinstalledChannel.installationDirectory, 0)
        // The changeOptions of the incoming state pass through unchanged, while channel and tool
        // come from the patched instance.
        return ChannelEvent.Preinstalled(
            toolInstance.channel,
            toolInstance.tool,
            state.changeOptions
        )
    }

    // Applies the preinstalled channel's config directories, launch command and arguments to the detected instance.
    private fun patchToolInstance(
        toolInstance: ToolInstance,
        preinstalledChannel: PreinstalledChannel
    ): ToolInstance {
        val intellijPlatform = preinstalledChannel.intellijPlatform

        // Keeps the order of the extensions. Only IntelliJChannelExtension entries are replaced,
        // and only when the preinstalled channel has an IntelliJ platform.
        val patchedExtensions = toolInstance.channel.extensions.map {
            if (it is IntelliJChannelExtension) {
                if (intellijPlatform != null) {
                    it.copy(configDirectoriesOverride = intellijPlatform.configDirectories)
                } else {
                    it
                }
            } else {
                it
            }
        }

        // The launch command override and the launch arguments always take the preinstalled
        // channel's values, replacing whatever the scan produced.
        val channel = toolInstance.channel.copy(extensions = patchedExtensions)
        return toolInstance.copy(
            channel = channel.copy(
                launchCommandOverride = preinstalledChannel.launchCommand,
                launchArguments = preinstalledChannel.launchArguments
            )
        )
    }
}
