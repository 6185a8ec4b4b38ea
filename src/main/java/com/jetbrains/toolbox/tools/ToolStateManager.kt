package com.jetbrains.toolbox.tools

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
    suspend fun getOrderedTools(search: String? = null): StateFlow<List<Pair<ChannelId, ToolDescription>>>

    /**
     * Provides current information for an installed tool with [toolId].
     */
    suspend fun getInstalledTool(toolId: String): StateFlow<ToolDescription>

    suspend fun reorderTools(from: Int, to: Int)

    suspend fun revealed(toolId: String)

    suspend fun explored(toolId: String)


    // Install
    suspend fun canInstall(toolId: String, installItemId: String, channelId: String): PreInstallCheckResult

    /**
     * Takes the same three ids as canInstall, which returns a PreInstallCheckResult for this
     * install.
     */
    suspend fun install(toolId: String, installItemId: String, channelId: String, reportAsUpdate: Boolean)

    suspend fun installLocalCounterpart(toolId: String)

    // Update
    suspend fun canUpdate(toolId: String): PreInstallCheckResult

    suspend fun update(toolId: String)

    suspend fun updateAll()

    // Uninstall
    suspend fun canUninstall(toolId: String): UninstallResult

    suspend fun uninstall(toolId: String)

    // Cancel install or update
    suspend fun cancelInstallOrUpdate(toolId: String)

    // Update avoiding
    suspend fun skipUpdate(toolId: String, updateToChannelVersion: String)

    /**
     * Returns the same result type as canUpdate and canDowngrade, for the path taken by
     * updateToSkipped.
     */
    suspend fun canUpdateToSkipped(toolId: String): PreInstallCheckResult

    suspend fun updateToSkipped(toolId: String)

    // Downgrade
    suspend fun canDowngrade(toolId: String): PreInstallCheckResult

    suspend fun downgrade(toolId: String)

    // Refresh
    suspend fun refresh(toolId: String)

    // Links to details
    suspend fun getWhatsNew(toolId: String): StateFlow<WhatsNew?>

    /**
     * The flow's value type is nullable, so collectors must handle null.
     */
    suspend fun getAvailableToolBuild(toolId: String, channelId: String, buildId: String): StateFlow<AvailableToolBuild?>

    /**
     * Uses provided IDs to find exact build of the installed tool.
     */
    suspend fun getInstalledTool(toolId: String, channelId: String, buildId: String): StateFlow<Pair<ChannelId, ToolDescription>?>

    /**
     * Provides available versions of the tool
     */
    suspend fun getAvailableVersions(toolId: String): StateFlow<AvailableVersions?>

    /**
     * Provides available version of the tool
     */
    suspend fun getAvailableTool(key: String): StateFlow<AvailableToolDescription?>

}
