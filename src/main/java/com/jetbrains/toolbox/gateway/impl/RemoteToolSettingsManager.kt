package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.CompactToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.IntelliJOptionsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UpdateOptionDto
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toLocal
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.tools.CompactToolSettings
import com.jetbrains.toolbox.tools.InstallLocation
import com.jetbrains.toolbox.tools.IntelliJOptions
import com.jetbrains.toolbox.tools.LockableValue
import com.jetbrains.toolbox.tools.ToolSettings
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.UpdateOption
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.IDEDirectories
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class RemoteToolSettingsManager private constructor(
    private val environmentId: DevEnvironmentId,
    private val toolSettingsService: ToolSettingsService,
    private val toolManipulationService: ToolManipulationService,
    private val logsCollectorService: LogsCollectorService,
    private val counterpartManager: ToolCounterpartManager,
    private val toolLogCollector: ToolLogCollector,
    private val remoteLogCollector: RemoteDevLogArchiveCollector,
    private val publishCoroutineScope: CoroutineScope
) : ToolSettingsManager {

    suspend fun getAllSettings(): StateFlow<Map<ChannelId, ToolSettings>> =
        toolSettingsService.getAllSettings().statedInManagerScope()
            .mapState { settingsDtoMap ->
                settingsDtoMap.mapKeys {
                    // If two remote keys map to the same local ChannelId, mapKeys keeps the value
                    // of the later entry.
                    it.key.toLocal()
                }.mapValues {
                    it.value.toToolSettings()
                }
            }

    override suspend fun getCompactSettings(): StateFlow<Map<ChannelId, CompactToolSettings>> {
        return toolSettingsService.getCompactSettings().statedInManagerScope()
            .mapState { compactSettingsDtoMap ->
                compactSettingsDtoMap.mapKeys {
                    // If two remote keys map to the same local ChannelId, mapKeys keeps the value
                    // of the later entry.
                    it.key.toLocal()
                }.mapValues {
                    it.value.toCompactSettings()
                }
            }
    }

    override suspend fun getSettings(channelId: ChannelId): StateFlow<ToolSettings?> {
        // The value becomes null whenever the remote side reports no settings for this channel.
        return toolSettingsService.getSettings(channelId.toRemote()).statedInManagerScope()
            .mapState { toolSettingsDto ->
                toolSettingsDto?.toToolSettings()
            }
    }

    /**
     * stateIn with only a scope suspends until the source emits its first value and then keeps
     * collecting for as long as publishCoroutineScope is active. Every call starts a separate
     * collection.
     */
    private suspend fun <T> Flow<T>.statedInManagerScope(): StateFlow<T> {
        return this.stateIn(publishCoroutineScope)
    }

    override suspend fun logsExist(channelId: ChannelId): Boolean {
        // The counterpart lookup runs before the remote check, so it happens on every call. For an
        // unknown tool it logs an error even if remote logs exist.
        val clientChannelId = clientChannel(channelId)
        val isRemoteLogCollected = logsCollectorService.logExists(channelId.toRemote())
        if (isRemoteLogCollected) return true
        // Fall back to the logs of the matching local client tool, if there is one
        return clientChannelId != null && toolLogCollector.canCollect(clientChannelId.value)
    }

    override suspend fun getLogs(channelId: ChannelId): Path? {
        // Returns null when neither the remote side nor a local counterpart has logs, so no
        // archive is built for nothing.
        if (!logsExist(channelId)) {
            return null
        }
        return remoteLogCollector.collectAllLogs(environmentId, channelId, false)
    }

    override suspend fun resetSettings(channelId: ChannelId) {
        methodIsNotSupported()
    }

    override suspend fun setAutoUpdate(channelId: ChannelId, value: Boolean) {
        toolSettingsService.setAutoUpdate(channelId.toRemote(), value)
    }

    override suspend fun setCustomName(channelId: ChannelId, value: String?) {
        toolSettingsService.setCustomName(channelId.toRemote(), value)
    }

    override suspend fun setUpdateToOption(channelId: ChannelId, variant: Int) {
        toolSettingsService.selectUpdateToOption(channelId.toRemote(), variant)
    }

    override suspend fun setRunAsAdministrator(channelId: ChannelId, value: Boolean) {
        methodIsNotSupported()
    }

    override suspend fun setRunInSplitMode(channelId: ChannelId, value: Boolean) {
        methodIsNotSupported()
    }

    override suspend fun setKeepUsingVersionToggle(channelId: ChannelId, value: Boolean) {
        toolSettingsService.setKeepUsingVersion(channelId.toRemote(), value)
    }

    override suspend fun setShellLauncherName(channelId: ChannelId, value: String) {
        methodIsNotSupported()
    }

    override suspend fun setIntelliJSettings(channelId: ChannelId, useDefaultVmOptions: Boolean, xmx: String?, ideDirectories: IDEDirectories) {
        methodIsNotSupported()
    }

    override suspend fun editVmOptions(channelId: ChannelId) {
        methodIsNotSupported()
    }

    /**
     * Returns null when the remote side has no info for the channel, or when no compatible local
     * tool matches the remote build.
     */
    private suspend fun clientChannel(channelId: ChannelId): ChannelId? {
        val info = toolManipulationService.getToolInfo(channelId.toRemote())
        if (info == null) {
            Logger.error("Couldn't find the tool with channelId: $channelId on the remote side")
            return null
        }
        return counterpartManager.findTool(ToolCounterpart.compatibleToolCounterpart(ToolCounterpart.Build(info.first, info.second)))
    }

    /**
     * Returning Nothing lets every unsupported override end in this call. Those methods therefore
     * always throw IllegalStateException and never reach the remote side.
     */
    private fun methodIsNotSupported(): Nothing {
        throw IllegalStateException("method is not supported")
    }

    /**
     * The lock flag is copied together with the auto-update value, so a locked remote setting
     * stays locked locally. Positions with no DTO source are passed as null.
     */
    private fun ToolSettingsDto.toToolSettings(): ToolSettings {
        return ToolSettings(
            title,
            LockableValue(installUpdateAutomatically.value, installUpdateAutomatically.isLocked),
            customName,
            updateToOptions.map { it.toUpdateOption() },
            selectedUpdateToOption,
            keepUsingVersionToggle,
            keepUsingVersionName,
            InstallLocation(installLocation.fullPath.toPath(), installLocation.displayPath),
            null,
            intelliJOptions?.toIntelliJOptions(),
            null
        )
    }

    private fun CompactToolSettingsDto.toCompactSettings(): CompactToolSettings {
        // Only the custom name comes from the remote DTO, and the second field is always null.
        return CompactToolSettings(customName, null)
    }

    private fun IntelliJOptionsDto.toIntelliJOptions(): IntelliJOptions {
        return IntelliJOptions(
            defaultSettingsLocation.toPath(),
            ideDirectories,
            useDefaultVmOptions,
            xmx,
            defaultXmx
        )
    }

    private fun UpdateOptionDto.toUpdateOption(): UpdateOption {
        return UpdateOption(order, text, description, warning, avoidBetterQualities)
    }

    companion object {
        /**
         * The constructor is private, so this is the only way to create an instance.
         */
        fun safe(
            environmentId: DevEnvironmentId,
            toolSettingsService: ToolSettingsService,
            toolManipulationService: ToolManipulationService,
            logsCollectorService: LogsCollectorService,
            counterpartManager: ToolCounterpartManager,
            toolLogCollector: ToolLogCollector,
            remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
            notNullPublishCoroutineScope: CoroutineScope
        ): RemoteToolSettingsManager {
            return RemoteToolSettingsManager(environmentId,
                toolSettingsService,
                toolManipulationService,
                logsCollectorService,
                counterpartManager,
                toolLogCollector,
                remoteDevLogArchiveCollector,
                notNullPublishCoroutineScope)
        }
    }
}
