package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.model.AvailableToolsList
import com.jetbrains.toolbox.tools.model.AvailableVersions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.flow.StateFlow

/**
 * Every member suspends. Reads return StateFlow, so callers observe later changes rather than a
 * single snapshot.
 */
interface ToolStateManager {

    /**
     * Provides current available tools and builds info through the applications lifecycle.
     */
    suspend fun getAvailableToolsList(): StateFlow<AvailableToolsList>

    /**
     * Provides a list of tools in the order set by user
     */
    suspend fun getOrderedTools(toolId: String? = null): StateFlow<List<Pair<ChannelId, ToolDescription>>>

    /**
     * Provides current information for the installed tool of [channelId]; null while it is unknown.
     */
    suspend fun getInstalledTool(channelId: ChannelId): StateFlow<ToolDescription?>

    /** The installed tool of the channel named by its id text; the channel must be known. */
    suspend fun getInstalledTool(channelId: String): StateFlow<ToolDescription> =
        getInstalledTool(ChannelId(channelId)).mapState { checkNotNull(it) { "Unknown channel $channelId" } }

    suspend fun reorderTools(fromIndex: Int, toIndex: Int)

    suspend fun revealed(toolId: String)

    suspend fun explored(toolId: String)


    // Install
    suspend fun canInstall(toolId: String, versionName: String, buildNumber: String): PreInstallCheckResult

    /**
     * Takes the same three ids as canInstall, which returns a PreInstallCheckResult for this
     * install.
     */
    suspend fun install(toolId: String, versionName: String, buildNumber: String, isUnmanaged: Boolean)

    suspend fun installLocalCounterpart(channelId: ChannelId)

    // Update
    suspend fun canUpdate(channelId: ChannelId): PreInstallCheckResult

    suspend fun update(channelId: ChannelId)

    suspend fun updateAll()

    // Uninstall
    suspend fun canUninstall(channelId: ChannelId): UninstallResult

    suspend fun uninstall(channelId: ChannelId)

    // Cancel install or update
    suspend fun cancelInstallOrUpdate(channelId: ChannelId)

    // Update avoiding
    suspend fun skipUpdate(channelId: ChannelId, buildNumber: String)

    /**
     * Returns the same result type as canUpdate and canDowngrade, for the path taken by
     * updateToSkipped.
     */
    suspend fun canUpdateToSkipped(channelId: ChannelId): PreInstallCheckResult

    suspend fun updateToSkipped(channelId: ChannelId)

    // Downgrade
    suspend fun canDowngrade(channelId: ChannelId): PreInstallCheckResult

    suspend fun downgrade(channelId: ChannelId)

    // Refresh
    suspend fun refresh(channelId: ChannelId)

    // Links to details
    suspend fun getWhatsNew(channelId: ChannelId): StateFlow<WhatsNew?>

    /**
     * The flow's value type is nullable, so collectors must handle null.
     */
    suspend fun getAvailableToolBuild(toolId: String, versionName: String, buildNumber: String): StateFlow<AvailableToolBuild?>

    /**
     * Uses provided IDs to find exact build of the installed tool.
     */
    suspend fun getInstalledTool(toolId: String, versionName: String, buildNumber: String): StateFlow<Pair<ChannelId, ToolDescription>?>

    /**
     * Provides available versions of the tool
     */
    suspend fun getAvailableVersions(toolId: String): StateFlow<AvailableVersions?>

    /**
     * Provides available version of the tool
     */
    suspend fun getAvailableTool(toolId: String): StateFlow<AvailableToolDescription?>

}
