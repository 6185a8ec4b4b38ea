/*
 * Groups the agent build number, the OS type and display name, and hardware figures into one
 * kotlinx-serializable record built from three nested data classes.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import com.jetbrains.toolbox.common.platform.OS
import kotlinx.serialization.Serializable

@Serializable
data class EnvironmentDto(
    val agent: Agent,
    val os: Os,
    val systemInfo: SystemInfo,
) {
    @Serializable
    data class Agent(val buildNumber: String)

    @Serializable
    data class Os(val type: OS.Type, val presentableName: String)

    /**
     * Only totalMemoryBytes is nullable here, so it may be absent or null while both disk-space
     * fields are always required.
     */
    @Serializable
    data class SystemInfo(
        val cpuArch: String,
        val cpuCores: Int,
        val totalMemoryBytes: Long?,
        val freeDiskSpaceBytes: Long,
        val totalDiskSpaceBytes: Long
    )

}
