/*
 * Publishes refresh progress as state flows and lets callers request a refresh with a reason.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

interface ApplicationsRefresher {
    val status: StateFlow<ApplicationsRefreshStatus>
    val isRefreshing: StateFlow<Boolean>
    suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason)
}
