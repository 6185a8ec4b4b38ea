/*
 * Declares a kotlinx.rpc contract that lets remote callers read and change settings and
 * environment details. Flow-returning methods stream values, while suspend methods are single
 * request-response calls. Proxy settings are written one field per call rather than as a whole
 * object.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DirectoryValidationErrorDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.EnvironmentDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.HttpLoggingVerbosityDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LoggingLevelDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.ProxyDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

@Rpc
interface SettingsService {

    /**
     * Not suspend, because the returned Flow itself delivers the settings values.
     */
    fun getSettings() : Flow<SettingsDto>

    suspend fun getEnvironmentInfo(): EnvironmentDto

    fun getEnvironmentDescription() : Flow<EnvironmentDescriptorDto>

    /**
     * One-shot counterpart to the stream above.
     */
    suspend fun getMostRecentEnvironmentDescription() : EnvironmentDescriptorDto

    suspend fun setUpdateAllAutomatically(value: Boolean)

    suspend fun setInstantRollback(value: Boolean)

    /**
     * Unlike the other setters, this one returns a String to the caller.
     */
    suspend fun setInstallLocation(value: String): String

    /**
     * Returns a nullable error DTO.
     */
    suspend fun validateInstallLocation(value: String): DirectoryValidationErrorDto?

    suspend fun setAllowPatches(value: Boolean)

    suspend fun setLoggingLevel(value: LoggingLevelDto)

    suspend fun setHttpLoggingVerbosity(value: HttpLoggingVerbosityDto)

    suspend fun setUseStaging(value: Boolean)

    suspend fun throwException()

    /**
     * Each proxy field below is its own remote call.
     */
    suspend fun setProxyType(value: ProxyDto.Type)
    suspend fun setProxyConfigurationUrl(value: String)
    suspend fun setProxyHost(value: String)
    suspend fun setProxyPort(value: Int)
    suspend fun setProxyUsername(value: String)
    suspend fun setProxyPassword(value: String)
}
