/*
 * Declares the central API for managing tools per channel: per-channel flows of State and
 * ChannelState, a combined model snapshot, and commands to install, update, downgrade,
 * reconfigure, cancel or uninstall a channel. Apart from canUninstall, the commands are
 * non-suspending functions, and their outcomes are observed through the state flows and the
 * transitions shared flow. Two default methods delegate to abstract ones: installing from a
 * ToolBuild unpacks it into application type, version name and build id, and finding a channel for
 * an IDE connection turns its reported directory into an installation-path lookup.
 */
package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.BuildId
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolTerminator
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import okio.Path
import okio.Path.Companion.toPath

@Suppress("EnumEntryName")
interface ToolManager {
    /**
     * A map of all states of all channels.
     */
    val state: Map<ChannelId, StateFlow<State>>
    /**
     * Per-channel flows of ChannelState, kept alongside the State flows in state.
     */
    val channelState: Map<ChannelId, StateFlow<ChannelState>>

    /**
     * One flow holding a snapshot of every channel's ChannelState; hasFrontendTools reads it
     * through model.value.
     */
    val model: StateFlow<Map<ChannelId, ChannelState>>

    fun uninstall(channelId: ChannelId)

    /**
     * Unlike uninstall, this suspends and reports through an UninstallResult whether the channel
     * may be uninstalled.
     */
    suspend fun canUninstall(channelId: ChannelId): UninstallResult

    fun changeInstallationDirectory(newLocation: Path)
    fun update(channelId: ChannelId)
    fun updateTo(channelId: ChannelId, build: ToolBuild)
    fun reconfigureClosed(channelId: ChannelId, terminator: ToolTerminator, reconfigurator: ToolReconfigurator)
    fun install(build: ToolBuild, source: InstallSource = InstallSource.InstalledByUser, installationDirectory: Path? = null, preconceivedChannelId: ChannelId? = null, isUnmanaged: Boolean = false): ChannelId {
        // Unpacks the build into application type, version name and build id and forwards every
        // other argument unchanged, so both overloads behave the same for the same build.
        return this.install(build.tool.applicationType, build.version.name, build.build.id, source, installationDirectory, preconceivedChannelId, isUnmanaged)
    }

    fun install(
        toolId: ApplicationType,
        versionId: String,
        buildId: BuildId,
        source: InstallSource = InstallSource.InstalledByUser,
        installationDirectory: Path? = null,
        preconceivedChannelId: ChannelId? = null,
        isUnmanaged: Boolean = false
    ): ChannelId
    /**
     * Same as the overload above but without a build id, so which build is installed is left to
     * the implementation.
     */
    fun install(
        toolId: ApplicationType,
        versionId: String,
        source: InstallSource = InstallSource.InstalledByUser,
        installationDirectory: Path? = null,
        preconceivedChannelId: ChannelId? = null,
        isUnmanaged: Boolean = false
    ): ChannelId

    /**
     * Apply the given block to the channel settings of the tool with the given ID.
     */
    fun changeChannelSettings(channelId: ChannelId, block: (Channel) -> Channel)

    fun updateToSkipped(channelId: ChannelId)
    fun cancel(channelId: ChannelId)
    fun downgrade(channelId: ChannelId)
    /**
     * The block returns a nullable ToolInstance, so a change may produce no instance at all.
     */
    fun changeToolInstance(channelId: ChannelId, block: (ToolInstance) -> ToolInstance?)
    fun reconfigureAll(reconfigurator: ToolReconfigurator)
    fun reconfigure(channelId: ChannelId, reconfigurator: ToolReconfigurator)

    fun refresh(channelId: ChannelId)
    fun resetSettings(channelId: ChannelId)

    fun skipUpdate(channelId: ChannelId, buildVersion: String)
    /**
     * Emits each State transition paired with a ChannelEvent.
     */
    val transitions: SharedFlow<TransitionEvent<State, ChannelEvent>>
    fun updateAll()

    fun tryFindChannelIdByInstallationPath(installationLocation: Path): ChannelId?

    // The reported installation directory may point at the bundle's "/Contents" folder
    fun tryFindChannelId(ideConnection: IdeConnection): ChannelId? {
        // Example: a reported '/opt/tool.app/Contents' becomes '/opt/tool.app' before the lookup,
        // and only an exact trailing '/Contents' is removed; a null intelliJToolInformation or
        // directory yields null with no lookup.
        return ideConnection.intelliJToolInformation?.installationDirectory?.removeSuffix("/Contents")?.let { tryFindChannelIdByInstallationPath(it.toPath()) }
    }
}
