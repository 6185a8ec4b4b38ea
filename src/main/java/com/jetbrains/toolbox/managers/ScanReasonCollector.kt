package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import kotlinx.coroutines.flow.FlowCollector

// Emits true when the status is a refresh requested by the user.
internal class ScanReasonCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<ApplicationsRefreshStatus> {

    override suspend fun emit(value: ApplicationsRefreshStatus) {
        // Other statuses and reasons emit false rather than being dropped, so downstream gets one
        // value per status.
        downstream.emit((value as? ApplicationsRefreshStatus.Refreshing)?.reason == ModelUpdateReason.USER_REQUEST)
    }
}
