package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FleetStatusDto
import kotlinx.serialization.Serializable

/**
 * Outcome of a Fleet launch attempt: `Success(status)` carries the Fleet status,
 * `Failure(reason)` carries a description of what went wrong.
 */
@Serializable
public sealed interface FleetLaunchResult {
    /**
     * Renaming or moving either subclass changes its default serial name, breaking decoding of
     * already-encoded results.
     */
    @Serializable
    public class Success(public val status: FleetStatusDto) : FleetLaunchResult

    @Serializable
    public class Failure(public val reason: String) : FleetLaunchResult
}
