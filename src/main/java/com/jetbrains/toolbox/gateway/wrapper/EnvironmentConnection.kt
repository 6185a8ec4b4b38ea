/*
 * Describes a live connection to an environment: its job, a deferred final result, changing
 * transport statistics, and ways to cancel it and ask whether cancellation was manual.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.rpc.TransportStatistics
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow

interface EnvironmentConnection {

    val connectionJob: CompletableJob

    suspend fun awaitConnectionTermination()
    val result: Deferred<ConnectionResult>
    val transportStats: StateFlow<TransportStatistics?>
    fun cancel()
    fun cancelledManually(): Boolean
}
