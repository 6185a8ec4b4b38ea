package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/**
 * Contract for retrieving the list of available Jetbrains applications/tools.
 */
interface RemoteApplicationsAccess {
    /**
     * Flow of remote feed updates.
     */
    val remoteFeed: StateFlow<RemoteFeed>

    /**
     * Fetch the latest information about available tools and patches.
     */
    suspend fun updateRemoteFeed(updateReason: ModelUpdateReason? = null)
}
