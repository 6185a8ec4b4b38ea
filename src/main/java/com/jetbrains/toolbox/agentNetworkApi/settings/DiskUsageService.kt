package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DiskUsageDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolWithInfoDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

@Rpc
interface DiskUsageService {
    /**
     * Returns disk usage information.
     */
    fun getDiskUsage(): Flow<DiskUsageDto>

    /**
     * Returns the list of leftover tools together with their info.
     */
    fun getLeftoverTools(): Flow<List<LeftoverToolWithInfoDto>>

    /**
     * Cleans the backups.
     */
    suspend fun cleanBackups()

    /**
     * Cleans the download cache.
     */
    suspend fun cleanDownloadCache()

    /**
     * Cleans leftover directories for the specified tool.
     */
    suspend fun cleanLeftoverDirectories(leftoverTool: LeftoverToolDto)

    /**
     * Cleans all leftover directories.
     */
    suspend fun cleanAllLeftoverDirectories()
}
