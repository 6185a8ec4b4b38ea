package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.tbe.test.access.api.Connection
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.flow.first
import org.koin.core.component.KoinComponent

internal class TbeTestCommandExecutor : KoinComponent {

    /**
     * Pairs a channel state with its id, since the id is needed later to look up the process
     * state.
     */
    private class ChannelStateWithId(val id: ChannelId, val state: ChannelState)

    private fun executeIsLocalToolRunning(localIdeId: IdeId): TbeAccessCommandResult {
        val channelInfo = findChannelInfo(localIdeId) ?: return TbeAccessCommandResult.Failed("Can't find local $localIdeId")
        val processState = toolManager.model.value[channelInfo.id] ?: return TbeAccessCommandResult.Failed("Couldn't find meta for ${channelInfo.id}")
        /**
         * A tool that is not yet installed is reported as Failed, not as false.
         */
        val tool = processState.tool as? InstalledTool ?: return TbeAccessCommandResult.Failed("Tool in ${channelInfo.id} is not installed yet")
        val isRunning = toolRunningStatusChecker.isRunning(ToolInstance(processState.channel, tool))
        return TbeAccessCommandResult.Bool(isRunning)
    }

    // A remote tool counts as running only if its process is active and the IDE's UI thread responds.
    private suspend fun executeIsRemoteToolRunning(connection: Connection, ideId: IdeId): TbeAccessCommandResult {
        val env = remoteDevCommandExecutor.findEnvironment(connection)
        // Suspends until the environment exposes a non-null interface.
        val apiInterface = env.rawInterfaces.firstNotNull()
        val remoteChannelId = remoteDevCommandExecutor.findRemoteChannelId(apiInterface.remoteToolService, ideId)
        // Only the first process of the first emitted list is checked; other processes on the same
        // channel are ignored.
        val toolProcessState = apiInterface.toolProcessService.getProcessesByChannelId(DtoMappers.toRemote(remoteChannelId)).first().first()
        val isActive = apiInterface.toolProcessService.getState(toolProcessState).first() is ToolProcessStateDto.ToolActiveDto
        // A missing handler or IDE connection yields Failed rather than false, so "cannot tell"
        // stays distinct from "not running".
        val clientConnectionHandler = connectionTracker.tryFindConnection(env.id, remoteChannelId.value)
            ?: return TbeAccessCommandResult.Failed("Can't find client connection handler for ${remoteChannelId.value}")
        val ideConnection = discoveryService.getIdeConnectionOrNull(clientConnectionHandler.httpContext)
            ?: return TbeAccessCommandResult.Failed("Can't find ide connection for ${remoteChannelId.value}")
        val ideStatus = discoveryService.ideStatus(ideConnection).first()
        return TbeAccessCommandResult.Bool(isActive && ideStatus.isUiThreadResponsive)
    }
}
