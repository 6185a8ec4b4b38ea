/*
 * Maps refresh statuses to Booleans through ScanReasonCollector: true only for a Refreshing status
 * whose reason is USER_REQUEST, otherwise false.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ScanReasonFlow(
    private val upstream: Flow<ApplicationsRefreshStatus>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ScanReasonCollector(collector))
    }
}
