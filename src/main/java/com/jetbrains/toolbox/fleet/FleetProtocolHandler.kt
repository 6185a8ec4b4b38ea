/*
 * Handles toolbox links whose host is "fleet" and which carry a "version" query parameter, by
 * finding or installing that Fleet build and opening the link in it. handle first waits for any
 * install of the same build that is already running. It then takes an installed channel only if it
 * is Idle, otherwise it calls tryInstall, and finally passes the URI to startFleetIfRequired. Each
 * wait collects the counterpart manager's state flow until the channel becomes Idle or Terminal,
 * and only an Idle channel is ever opened.
 */
package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import java.net.URI
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import org.tinylog.kotlin.Logger

class FleetProtocolHandler(
    private val toolLauncher: ToolLauncher,
    private val toolCounterpartManager: ToolCounterpartManager,
    private val fleetManager: FleetManager,
    private val fleetStatusManager: FleetStatusManager,
    private val notifications: Notifications,
    private val windowManager: WindowManager,
    private val urlHandler: UrlHandler,
    private val i18n: I18n
) : ProtocolHandler {

    /**
     * Only the host and the presence of "version" are checked here; the version text is parsed
     * into a BuildNumber later, in handle.
     */
    override fun canHandle(uri: URI): Boolean {
        if (uri.host != "fleet") return false
        val params = uri.parseQuery()
        return (params["version"]) != null
    }

    override suspend fun handle(uri: URI) {
        val buildNumberText = uri.parseQuery()["version"]
        val fleetBuildNumber = buildNumberText?.let { BuildNumber(it) }
        if (fleetBuildNumber == null) {
            Logger.info("Fleet build number is not present in the link, can't start Fleet")
            return
        }

        // Wait for an installation of this build that is already in progress
        if (toolCounterpartManager.findTool(ToolCounterpart.Fleet(fleetBuildNumber)) == null) {
            fleetManager.getInstalling(fleetBuildNumber)?.let { channelId ->
                windowManager.showWindow()
                // takeWhile ends the flow at the first state that is Idle or Terminal, so collect
                // suspends until then, with no timeout.
                toolCounterpartManager.model.takeWhile {
                    it[channelId] !is ChannelState.Idle && it[channelId] !is ChannelState.Terminal
                }.collect()
            }
        }

        // The build is looked up again because the wait above may have just finished an install. A
        // channel that is not Idle, such as a Terminal one after a failed install, counts as
        // missing and leads to tryInstall.
        val existing = toolCounterpartManager.findTool(ToolCounterpart.Fleet(fleetBuildNumber))
            ?.takeIf { toolCounterpartManager.model.value[it] is ChannelState.Idle }

        Logger.info("Fleet build ${fleetBuildNumber} is ${if (existing == null) "not " else ""}found")

        val toToOpen = (existing ?: tryInstall(fleetBuildNumber))
        if (toToOpen != null) {
            startFleetIfRequired(toToOpen, uri)
        }
    }

    /**
     * Returns a channel only when the build is known, its install starts and it reaches Idle, and
     * null otherwise. With no Fleet build known locally or remotely, the Fleet web page is opened;
     * if other builds exist, an error names the missing version.
     */
    private suspend fun tryInstall(fleetBuildNumber: BuildNumber): ChannelId? {
        Logger.info("Fleet build ${fleetBuildNumber} is not found, installing")
        val fleetBuild = toolCounterpartManager.getToolBuild(ToolCounterpart.Fleet(fleetBuildNumber))
        if (fleetBuild == null) {
            if (!fleetManager.isAnyBuildExists()) {
                urlHandler.openUrl("https://jb.gg/fleet?from=toolbox-link")
                Logger.info("No fleet builds exist locally or remote, version: ${fleetBuildNumber}")
                return null
            } else {
                if (fleetManager.isAnyLocalBuildExists()) {
                    Logger.info("Fleet builds were found locally")
                }
                if (fleetManager.isAnyRemoteBuildExists()) {
                    Logger.info("Fleet builds were found in remote feed")
                }
                notifications.showErrorMessage(i18n.tr("Cannot find Fleet {{versionNumber}}", "versionNumber" to fleetBuildNumber.toString()))
                return null
            }
        }
        windowManager.showWindow()
        val newChannel =
            toolCounterpartManager.install(ToolCounterpart.Fleet(fleetBuildNumber))?.second ?: return null
        fleetManager.removeOldBuilds(fleetBuildNumber)
        toolCounterpartManager.model.takeWhile { it[newChannel] !is ChannelState.Idle && it[newChannel] !is ChannelState.Terminal }
            .collect()
        // An install that ends Terminal returns null, so handle launches nothing.
        return newChannel.takeIf { toolCounterpartManager.model.value[it] is ChannelState.Idle }
    }

    private suspend fun startFleetIfRequired(existing: ChannelId, uri: URI) {
        // If openUri reports that the link was taken, no new launch happens; otherwise the channel
        // is launched with the link as its argument, and await waits for that launch.
        if (fleetStatusManager.openUri(uri)) {
            return
        }

        toolLauncher.launchTool(existing, uri.toString()).await()
    }
}
