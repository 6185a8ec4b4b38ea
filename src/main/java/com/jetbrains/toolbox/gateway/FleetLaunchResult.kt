/*
 * Serializable sealed result of a Fleet launch: a success carrying its status, or a failure
 * reason.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.fleet.FleetStatus
import kotlinx.serialization.Serializable

@Serializable
sealed interface FleetLaunchResult {
    @Serializable
    class Success(val status: FleetStatus) : FleetLaunchResult

    @Serializable
    class Failure(val reason: String) : FleetLaunchResult
}
