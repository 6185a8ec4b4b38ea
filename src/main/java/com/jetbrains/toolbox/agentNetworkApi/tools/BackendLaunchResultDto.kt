package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import kotlinx.serialization.Serializable

/**
 * Result of launching a backend: `Success(status)` carries the host status,
 * `Failure(reason)` carries a description of what went wrong.
 */
@Serializable
public sealed interface BackendLaunchResultDto {
    @Serializable
    public class Success(public val status: UnattendedHostStatusDto) : BackendLaunchResultDto
    @Serializable
    public class Failure(public val reason: String) : BackendLaunchResultDto
}
